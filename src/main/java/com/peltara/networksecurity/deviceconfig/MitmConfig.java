package com.peltara.networksecurity.deviceconfig;

import java.util.Collections;
import java.util.List;

/**
 * The MITM probing configuration: HTTP, HTTPS and targeted TLS endpoints, rogue Wi-Fi rule,
 * detection actions and whitelisted certificate SPKI hashes. Null lists read as empty.
 */
public final class MitmConfig {
    public final boolean enabled;
    public final List<HttpEndpoint> httpEndpoints;
    public final List<HttpsEndpoint> httpsEndpoints;
    public final List<TargetedHttpsEndpoint> targetedHttpsEndpoints;
    public final RogueWifiConfig rogueWifiConfig;
    public final List<Integer> detectionActions;
    public final List<String> whitelistCertificateSpkiHashes;

    public MitmConfig(boolean enabled, List<HttpEndpoint> httpEndpoints, List<HttpsEndpoint> httpsEndpoints,
            List<TargetedHttpsEndpoint> targetedHttpsEndpoints, RogueWifiConfig rogueWifiConfig,
            List<Integer> detectionActions, List<String> whitelistCertificateSpkiHashes) {
        this.enabled = enabled;
        this.httpEndpoints = orEmpty(httpEndpoints);
        this.httpsEndpoints = orEmpty(httpsEndpoints);
        this.targetedHttpsEndpoints = orEmpty(targetedHttpsEndpoints);
        this.rogueWifiConfig = rogueWifiConfig;
        this.detectionActions = orEmpty(detectionActions);
        this.whitelistCertificateSpkiHashes = orEmpty(whitelistCertificateSpkiHashes);
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list != null ? list : Collections.<T>emptyList();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<HttpEndpoint> getHttpEndpoints() {
        return httpEndpoints;
    }

    public List<HttpsEndpoint> getHttpsEndpoints() {
        return httpsEndpoints;
    }

    public List<TargetedHttpsEndpoint> getTargetedHttpsEndpoints() {
        return targetedHttpsEndpoints;
    }

    public RogueWifiConfig getRogueWifiConfig() {
        return rogueWifiConfig;
    }

    public List<Integer> getDetectionActions() {
        return detectionActions;
    }

    public List<String> getWhitelistCertificateSpkiHashes() {
        return whitelistCertificateSpkiHashes;
    }

    @Override
    public String toString() {
        return "MitmConfig{enabled=" + enabled + ", httpEndpoints=" + httpEndpoints + ", httpsEndpoints="
                + httpsEndpoints + ", targetedHttpsEndpoints=" + targetedHttpsEndpoints + ", rogueWifiConfig="
                + rogueWifiConfig + '}';
    }
}
