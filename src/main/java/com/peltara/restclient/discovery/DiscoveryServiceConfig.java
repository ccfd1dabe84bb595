package com.peltara.restclient.discovery;

/**
 * Where discovery is asked: its base URL and the cluster id sent with each request.
 */
public final class DiscoveryServiceConfig {
    /**
     * Setting (system property) that points discovery at another URL, e.g. a test server. The
     * config providers read it where they choose the URL; without it their own URLs stand.
     */
    public static final String DISCOVERY_URL_SETTING = "peltara.discovery.url";

    private final String discoveryUrl;
    private final String cluster;

    private DiscoveryServiceConfig(String discoveryUrl, String cluster) {
        this.discoveryUrl = discoveryUrl;
        this.cluster = cluster;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getDiscoveryUrl() {
        return discoveryUrl;
    }

    public String getCluster() {
        return cluster;
    }

    public static final class Builder {
        private String discoveryUrl;
        private String cluster;

        public Builder setDiscoveryUrl(String discoveryUrl) {
            this.discoveryUrl = discoveryUrl;
            return this;
        }

        public Builder setCluster(String cluster) {
            this.cluster = cluster;
            return this;
        }

        public DiscoveryServiceConfig build() {
            if (discoveryUrl == null || cluster == null) {
                throw new IllegalStateException("Missing discoveryUrl or cluster");
            }
            return new DiscoveryServiceConfig(discoveryUrl, cluster);
        }
    }
}
