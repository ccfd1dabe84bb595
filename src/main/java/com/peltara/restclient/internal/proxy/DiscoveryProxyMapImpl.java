package com.peltara.restclient.internal.proxy;

import android.util.Pair;

import com.peltara.restclient.discovery.DiscoveryServiceConfig;
import com.peltara.restclient.proxy.DiscoveryProxyMap;
import com.peltara.restclient.proxy.DiscoveryServiceConfigProvider;

/**
 * Implementation of {@link DiscoveryProxyMap}.
 * <p/>
 * This class holds mapping of {@link com.peltara.restclient.proxy.DiscoveryProxyMap.ProxyCode} to discovery service url
 * and cluster id.
 */
public final class DiscoveryProxyMapImpl implements DiscoveryProxyMap {

    public final DiscoveryServiceConfigProvider serviceConfigProvider;

    public DiscoveryProxyMapImpl(DiscoveryServiceConfigProvider serviceConfigProvider) {
        this.serviceConfigProvider = serviceConfigProvider;
    }

    /**
     * Get the url and cluster based on given proxy code.
     *
     * @param code proxy code to use.
     * @return a pair object the first value is url and the second value is cluster id.
     */
    public final Pair<String, String> getUrlAndCluster(ProxyCode code) {
        // A null code throws NullPointerException at the ordinal() call below.
        DiscoveryServiceConfig config;
        // cases follow the declaration order of ProxyCode
        switch (code.ordinal()) {
            // Ordinal 0 has no case and falls to the default, as does any ordinal above 9, so
            // inserting or reordering ProxyCode constants silently changes which config each code
            // gets.
            case 1:
                config = serviceConfigProvider.getDefaultDiscoveryServiceConfig();
                break;
            case 2:
                config = serviceConfigProvider.getFipsDiscoveryServiceConfig();
                break;
            case 3:
                config = serviceConfigProvider.getHsmDiscoveryServiceConfig();
                break;
            case 4:
                config = serviceConfigProvider.getEuropeDiscoveryServiceConfig();
                break;
            case 5:
                config = serviceConfigProvider.getIndiaDiscoveryServiceConfig();
                break;
            case 6:
                config = serviceConfigProvider.getSingaporeDiscoveryServiceConfig();
                break;
            case 7:
                config = serviceConfigProvider.getCanadaDiscoveryServiceConfig();
                break;
            case 8:
                config = serviceConfigProvider.getUnitedKingdomDiscoveryServiceConfig();
                break;
            case 9:
                config = serviceConfigProvider.getAustraliaDiscoveryServiceConfig();
                break;
            // Unmatched codes get placeholder text instead of an exception, so callers receive a
            // pair whose values are not usable as a url or cluster id.
            default:
                config = DiscoveryServiceConfig.builder()
                        .setDiscoveryUrl("No such discovery url given proxy code")
                        .setCluster("No such cluster id given proxy code")
                        .build();
                break;
        }

        return new Pair<>(config.getDiscoveryUrl(), config.getCluster());
    }
}
