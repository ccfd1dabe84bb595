/*
 * Jackson builds this holder from a JSON object with "url" and "cluster_id" and ignores any other
 * fields. The constructor turns the two values into a DiscoveryServiceConfig once, and the getter
 * returns that same instance.
 */
package com.peltara.deviceconfig.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.peltara.restclient.discovery.DiscoveryServiceConfig;

import net.jcip.annotations.Immutable;

@Immutable
@JsonIgnoreProperties(ignoreUnknown = true)
public class DiscoveryServiceConfigWrapper {
    public final DiscoveryServiceConfig mDiscoveryServiceConfig;

    @JsonCreator
    public DiscoveryServiceConfigWrapper(@JsonProperty("url") String url,
                                         @JsonProperty("cluster_id") String clusterId) {

        // Either value is null if its JSON field is absent, and it is passed to the builder
        // unchanged.
        mDiscoveryServiceConfig = DiscoveryServiceConfig.builder()
                .setCluster(clusterId)
                .setDiscoveryUrl(url)
                .build();
    }

    public DiscoveryServiceConfig getDiscoveryServiceConfig() {
        return mDiscoveryServiceConfig;
    }

    @Override
    public String toString() {
        // Prints "null" instead of calling toString when the field is null.
        return "DiscoveryServiceConfigWrapper{" + "DiscoveryServiceConfig=" + (mDiscoveryServiceConfig == null ? "null" : mDiscoveryServiceConfig.toString()) + '}';
    }
}
