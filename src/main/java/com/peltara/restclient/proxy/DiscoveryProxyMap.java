package com.peltara.restclient.proxy;

/**
 * Maps a proxy code to a discovery URL and cluster.
 */
public interface DiscoveryProxyMap {
    /**
     * Declaration order matters: DiscoveryProxyMapImpl picks the config by ordinal (1 default,
     * 2 FIPS, 3 HSM, 4 Europe, 5 India, 6 Singapore, 7 Canada, 8 United Kingdom, 9 Australia).
     */
    enum ProxyCode {
        UNKNOWN, US, CG, HSM, EU, IN, SG, CA, UK, AU
    }
}
