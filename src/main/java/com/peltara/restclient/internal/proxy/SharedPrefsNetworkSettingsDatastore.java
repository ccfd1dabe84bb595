/*
 * Persists a discovery URL and a stage (cluster) name in shared preferences and resolves values
 * for proxy codes through the discovery proxy map. Setting by code looks up the map's URL and
 * cluster pair and stores each half under its own key. The getters read those keys back and, when
 * a key is absent, fall back to the pair the map gives for the US code.
 */
package com.peltara.restclient.internal.proxy;

import android.content.SharedPreferences;

import com.peltara.androidcommons.util.SharedPrefsSource;
import com.peltara.restclient.proxy.DiscoveryProxyMap;
import com.peltara.restclient.proxy.NetworkSettingsDatastore;

/**
 * A {@link NetworkSettingsDatastore} based on shared preferences.
 */
public final class SharedPrefsNetworkSettingsDatastore implements NetworkSettingsDatastore {

    public final SharedPrefsSource sharedPrefsSource;
    public final DiscoveryProxyMap proxyMap;

    /**
     * Requires the concrete DiscoveryProxyMapImpl even though the field has the interface type,
     * because every method casts the field back to it to call getUrlAndCluster.
     */
    public SharedPrefsNetworkSettingsDatastore(SharedPrefsSource sharedPrefsSource, DiscoveryProxyMapImpl proxyMap) {

        this.sharedPrefsSource = sharedPrefsSource;
        this.proxyMap = proxyMap;
    }

    @Override
    public void setDiscoveryServiceConfigByCode(DiscoveryProxyMap.ProxyCode code) {
        // The map is asked once for each half, and each setter applies its own edit, so the URL
        // and stage name are stored by two separate writes.
        setDiscoveryUrl(((DiscoveryProxyMapImpl) proxyMap).getUrlAndCluster(code).first);
        setStageName(((DiscoveryProxyMapImpl) proxyMap).getUrlAndCluster(code).second);
    }

    @Override
    public void clear() {
        // Clears every key held in this preferences file, after which both getters return the US
        // defaults.
        sharedPrefsSource
                .getSharedPrefsEditor()
                .clear()
                .apply();
    }

    @Override
    public String getDiscoveryUrl() {
        return sharedPrefsSource
                .getSharedPrefs()
                .getString("discovery_name",
                        ((DiscoveryProxyMapImpl) proxyMap).getUrlAndCluster(DiscoveryProxyMap.ProxyCode.US).first);
    }

    @Override
    public String getStageName() {
        return sharedPrefsSource
                .getSharedPrefs()
                .getString("stage_name",
                        ((DiscoveryProxyMapImpl) proxyMap).getUrlAndCluster(DiscoveryProxyMap.ProxyCode.US).second);
    }

    @Override
    public String getDiscoveryUrlByCode(DiscoveryProxyMap.ProxyCode code) {
        return ((DiscoveryProxyMapImpl) proxyMap).getUrlAndCluster(code).first;
    }

    @Override
    public String getStageNameByCode(DiscoveryProxyMap.ProxyCode code) {
        return ((DiscoveryProxyMapImpl) proxyMap).getUrlAndCluster(code).second;
    }

    @Override
    public void setDiscoveryUrl(String discoveryUrl) {
        SharedPreferences.Editor editor = sharedPrefsSource.getSharedPrefsEditor();
        editor.putString("discovery_name", discoveryUrl);
        editor.apply();
    }

    @Override
    public void setStageName(String stageName) {
        SharedPreferences.Editor editor = sharedPrefsSource.getSharedPrefsEditor();
        editor.putString("stage_name", stageName);
        editor.apply();
    }
}
