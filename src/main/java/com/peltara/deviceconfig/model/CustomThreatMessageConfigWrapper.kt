package com.peltara.deviceconfig.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The "custom_threat_messages" config: a message per threat classification and a default one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class CustomThreatMessageConfigWrapper @JsonCreator constructor(
        @JsonProperty("classification_messages") val classificationMessages: List<ThreatMessage>?,
        @JsonProperty("default_message") val defaultMessage: ThreatMessage?
)
