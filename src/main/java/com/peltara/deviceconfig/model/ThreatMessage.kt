/*
 * Immutable holder for a threat message's body, title and classification as read from JSON, where
 * unknown fields are skipped and every field may be null.
 */
package com.peltara.deviceconfig.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import net.jcip.annotations.Immutable

@Immutable
@JsonIgnoreProperties(ignoreUnknown = true)
class ThreatMessage @JsonCreator constructor(
        @JsonProperty("body") val body: String?,
        @JsonProperty("title") val title: String?,
        @JsonProperty("classification") val classification: String? = null
)
