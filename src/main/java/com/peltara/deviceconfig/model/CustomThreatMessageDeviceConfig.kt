/*
 * Looks up custom threat messages from stored config and returns them with an HTML-sanitized body.
 * A classification lookup falls back to the default message, and every returned message goes
 * through sanitize, which rebuilds it with a filtered body.
 */
package com.peltara.deviceconfig.model

import com.peltara.androidcommons.util.HtmlFormatterUtils
import com.peltara.commonplatform.AndroidComponent
import com.peltara.commonplatform.Components
import com.peltara.deviceconfig.persistence.DeviceConfigDataStore

import org.owasp.html.Sanitizers

class CustomThreatMessageDeviceConfig(
    deviceConfigDataStore: DeviceConfigDataStore<CustomThreatMessageConfigWrapper>,
) : BaseDeviceConfig<CustomThreatMessageConfigWrapper>(
        deviceConfigDataStore,
        KEY,
        DEFAULT_MODEL
) {

    constructor() : this(
            DeviceConfigDataStore(
                    KEY,
                    CustomThreatMessageConfigWrapper::class.java,
                    Components.from(AndroidComponent::class.java).context()
            ))

    companion object {
        const val KEY = "custom_threat_messages"
        // With no classification list and no default message, both lookups return null.
        val DEFAULT_MODEL = CustomThreatMessageConfigWrapper(
                null,
                null
        )
    }

    fun getClassificationMessage(classification: String): ThreatMessage? {
        // The first message whose classification equals the argument wins; a null list or no match
        // falls through to defaultMessage.
        val threatMessage = config.classificationMessages
                ?.find { threatMessage -> threatMessage.classification.equals(classification) }
        return (threatMessage ?: config.defaultMessage).sanitize()
    }

    fun getDefaultMessage(): ThreatMessage? = config.defaultMessage?.sanitize()

    fun ThreatMessage?.sanitize(): ThreatMessage? {
        // Null stays null, and a null body returns the message unchanged. Otherwise the body
        // passes through an OWASP policy that allows block, formatting, link and style markup,
        // then through ensureHttpsPrefix, and the title and classification are copied into a new
        // message.
        return this
                ?.body
                ?.let { body ->
                    val sanitized = Sanitizers.BLOCKS
                            .and(Sanitizers.FORMATTING)
                            .and(Sanitizers.LINKS)
                            .and(Sanitizers.STYLES)
                            .sanitize(body)
                    val httpsPrefixEnsured = HtmlFormatterUtils.ensureHttpsPrefix(sanitized)

                    ThreatMessage(
                            body = httpsPrefixEnsured,
                            title = this.title,
                            classification = this.classification
                    )
                } ?: this
    }
}
