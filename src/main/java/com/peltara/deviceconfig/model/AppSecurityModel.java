package com.peltara.deviceconfig.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The "app_security" config: whether app security is enabled.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppSecurityModel {
    @JsonProperty("enabled")
    public final boolean enabled;

    @JsonCreator
    public AppSecurityModel(@JsonProperty("enabled") Boolean enabled) {
        this.enabled = enabled != null && enabled;
    }
}
