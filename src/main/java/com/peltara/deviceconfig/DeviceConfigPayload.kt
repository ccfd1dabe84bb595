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
     * This delegates to the one-argument constructor, so it yields version -1 and an empty map.
     */
    constructor() : this(-1)
    // The given version with an empty map.
    constructor(version: Int) : this(version, HashMap<String, JsonNode?>())
}
