package com.peltara.safebrowsingcore.internal.doh.rtt

import com.peltara.safebrowsingcore.internal.doh.okhttp.DohRttListener
import com.peltara.safebrowsingcore.internal.doh.okhttp.DohRttProbe
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 *  This class initiates the DoH probe.
 *  [doHClient] Facilitates sending the
 *  requests upstream and receiving the responses.
 *  A new [CoroutineScope] is created on the client's dispatcher and stored on the client,
 *  Along with passing [DohRttProbe] to the scope's [launch]
 *
 */
class RTTProbeInitiator(
    val doHClient: DohRttListener = DohRttListener.getInstance()
) {

    private val logger: Logger = LoggerFactory.getLogger(RTTProbeInitiator::class.java)

    /**
     * Any exception while creating or launching the scope is logged and swallowed, so callers
     * never see it. Each call replaces the scope stored on the client with a new one.
     */
    fun launchProbe() {
        kotlin.runCatching {
            // Touches the client's logger before the new scope is set up
            doHClient.logger
            doHClient.scope = CoroutineScope(doHClient.dispatcher)
            // The probe runs in the coroutine, so exceptions it throws later are not caught by the
            // surrounding runCatching.
            doHClient.scope?.launch(block = DohRttProbe(doHClient))
        }.onFailure {
            logger.error("[RTTProbeInitiator] probe failed due to $it")
        }
    }
}
