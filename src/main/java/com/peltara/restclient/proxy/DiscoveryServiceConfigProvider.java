package com.peltara.restclient.proxy;

import com.peltara.restclient.discovery.DiscoveryServiceConfig;

public interface DiscoveryServiceConfigProvider {
    DiscoveryServiceConfig getDefaultDiscoveryServiceConfig();

    DiscoveryServiceConfig getFipsDiscoveryServiceConfig();

    DiscoveryServiceConfig getHsmDiscoveryServiceConfig();

    DiscoveryServiceConfig getEuropeDiscoveryServiceConfig();

    DiscoveryServiceConfig getIndiaDiscoveryServiceConfig();

    DiscoveryServiceConfig getSingaporeDiscoveryServiceConfig();

    DiscoveryServiceConfig getCanadaDiscoveryServiceConfig();

    DiscoveryServiceConfig getUnitedKingdomDiscoveryServiceConfig();

    DiscoveryServiceConfig getAustraliaDiscoveryServiceConfig();
}
