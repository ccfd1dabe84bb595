/*
 * Wires a shared-preferences network settings datastore from the components registered in
 * Components.
 */
package com.peltara.restclient.proxy;

import com.peltara.androidcommons.util.SharedPrefsSource;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.restclient.LookoutRestClientComponent;
import com.peltara.restclient.internal.proxy.DiscoveryProxyMapImpl;
import com.peltara.restclient.internal.proxy.SharedPrefsNetworkSettingsDatastore;

/**
 * Using DiscoveryProxyMap and SharePrefsSource wrap it to NetworkSettingsDatastore from your components.
 */
public class NetworkSettingsDatastoreFactory {

    /**
     * @return return a networkSettingsDatastore using shared preference.
     */
    public NetworkSettingsDatastore createNetworkSettingsDatastore() {
        // Every call builds a new datastore over the preferences name
        // "network_settings_shared_prefs". It takes the Android context from AndroidComponent, and
        // for the proxy map it takes the discovery config provider from
        // LookoutRestClientComponent.
        return new SharedPrefsNetworkSettingsDatastore(
                new SharedPrefsSource(
                        Components.from(AndroidComponent.class).context(),
                        "network_settings_shared_prefs"),
                new DiscoveryProxyMapImpl(Components.from(LookoutRestClientComponent.class).discoveryServiceConfigProvider())
        );
    }
}
