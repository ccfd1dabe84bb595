/*
 * Launches an RTT probe whenever a secure DNS session refresh completes with a secure DNS URL
 * different from the URL of the previous probe. start registers this object as a refresh listener
 * on the SecureDnsSession, which then calls onRefreshComplete or onRefreshError. stop unregisters
 * it, cancels the DoH client's scope and clears its connection. The URL that triggered the latest
 * probe is held in a lateinit field.
 */
package com.peltara.safebrowsingcore.internal.doh.rtt.trigger

import com.peltara.commonplatform.Components
import com.peltara.safebrowsingcore.internal.doh.rtt.RTTProbeInitiator
import com.peltara.safebrowsingcore.rtt.trigger.RttTrigger
import com.peltara.securednssessioncore.NormalizedSessionInfo
import com.peltara.securednssessioncore.SecureDnsSession
import com.peltara.securednssessioncore.SecureDnsSessionCoreComponent
import com.peltara.securednssessioncore.SecureDnsSessionFailureReason
import com.peltara.securednssessioncore.SecureDnsSessionRefreshListener
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import kotlinx.coroutines.cancel

/**
 * A [RttTrigger] that launches an RTT probe whenever the secure DNS URL of the session changes.
 */
class SecureDnsUrlChangeRTTTrigger @JvmOverloads constructor(
    private val secureDnsSession: SecureDnsSession = Components.from(SecureDnsSessionCoreComponent::class.java).secureDnsSession(),
    private val rttProbeInitiator: RTTProbeInitiator = RTTProbeInitiator()
) : RttTrigger, SecureDnsSessionRefreshListener {

    /**
     * Uninitialized until the first successful refresh, so that first refresh always launches a
     * probe.
     */
    private lateinit var cachedSecureDnsUrl: String
    private val logger: Logger = LoggerFactory.getLogger(SecureDnsUrlChangeRTTTrigger::class.java)

    override fun start() {
        secureDnsSession.registerSecureDnsSessionRefreshListener(this)
    }

    /**
     * cachedSecureDnsUrl survives stop, so restarting with the same URL does not probe again until
     * the URL changes.
     */
    override fun stop() {
        secureDnsSession.unRegisterSecureDnsSessionRefreshListener(this)
        rttProbeInitiator.doHClient.run {
            scope?.cancel("Probe cancelled")
            connection = null
        }
    }

    override fun onRefreshComplete(normalizedSessionInfo: NormalizedSessionInfo) {
        // Example: refreshes reporting URL A, A, then B launch probes on the first and third only.
        if (!this::cachedSecureDnsUrl.isInitialized || cachedSecureDnsUrl != normalizedSessionInfo.secureDnsUrl) {
            rttProbeInitiator.launchProbe()
            cachedSecureDnsUrl = normalizedSessionInfo.secureDnsUrl
        }
    }

    /**
     * A failed refresh only logs and leaves the cached URL as it was, so the next successful
     * refresh is compared against the last URL that triggered a probe.
     */
    override fun onRefreshError(failureReason: SecureDnsSessionFailureReason) {
        logger.warn("[SecureDnsUrlChangeRTTTrigger] secure dns session refresh failed")
    }
}
