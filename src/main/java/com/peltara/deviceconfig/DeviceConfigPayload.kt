package com.peltara.deviceconfig

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

/**
 * JSON fields other than version and body are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class DeviceConfigPayload @JsonCreator constructor(
        @JsonProperty("version") val version: Int,
        @JsonProperty("body") val configs: Map<String, JsonNode?>
) {
    /**
     * This delegates to the one-argument constructor, so it also yields version -1 and an empty
     * map.
     */
    constructor() : this(0)
    // The argument is not used: this always yields version -1 with an empty map.
    constructor(version: Int) : this(-1, HashMap<String, JsonNode?>())
}
