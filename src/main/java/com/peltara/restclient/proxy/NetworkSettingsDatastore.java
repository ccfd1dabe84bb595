package com.peltara.restclient.proxy;

public interface NetworkSettingsDatastore {
    void setDiscoveryServiceConfigByCode(DiscoveryProxyMap.ProxyCode code);

    void clear();

    String getDiscoveryUrl();

    String getStageName();

    String getDiscoveryUrlByCode(DiscoveryProxyMap.ProxyCode code);

    String getStageNameByCode(DiscoveryProxyMap.ProxyCode code);

    void setDiscoveryUrl(String discoveryUrl);

    void setStageName(String stageName);
}
