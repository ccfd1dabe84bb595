package com.peltara.restclient;

import com.peltara.restclient.proxy.DiscoveryServiceConfigProvider;
import com.peltara.restclient.proxy.NetworkSettingsDatastore;

public interface LookoutRestClientComponent {
    LookoutRestClientFactory lookoutRestClientFactory();

    DiscoveryServiceConfigProvider discoveryServiceConfigProvider();

    NetworkSettingsDatastore networkSettingsDatastore();
}
