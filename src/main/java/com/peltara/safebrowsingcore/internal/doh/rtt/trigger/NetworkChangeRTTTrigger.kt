/*
 * Launches an RTT probe each time the network monitor reports a connected active network that
 * differs from the last one that triggered a probe. start registers this object with the
 * NetworkChangeMonitor, which then calls onActiveNetworkChange. stop unregisters it, cancels the
 * DoH client's coroutine scope and clears its connection. The network info that triggered the
 * latest probe is kept in a lateinit field and compared with equals.
 */
package com.peltara.safebrowsingcore.internal.doh.rtt.trigger

import com.peltara.androidcommons.network.ActiveNetworkInfo
import com.peltara.commonplatform.AndroidComponent
import com.peltara.commonplatform.Components
import com.peltara.safebrowsingcore.ActiveNetworkListener
import com.peltara.safebrowsingcore.internal.NetworkChangeMonitor
import com.peltara.safebrowsingcore.internal.doh.rtt.RTTProbeInitiator
import com.peltara.safebrowsingcore.rtt.trigger.RttTrigger
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import kotlinx.coroutines.cancel

/**
 * A [RttTrigger] that launches an RTT probe whenever the connected active network changes.
 */
class NetworkChangeRTTTrigger @JvmOverloads constructor(
    private val networkChangeProvider: NetworkChangeMonitor = NetworkChangeMonitor(Components.from(AndroidComponent::class.java).context()),
    private val rttProbeInitiator: RTTProbeInitiator = RTTProbeInitiator()
) : RttTrigger, ActiveNetworkListener {

    /**
     * Left uninitialized until the first connected report, which is why onActiveNetworkChange
     * checks isInitialized before comparing.
     */
    private lateinit var cachedActiveNetworkInfo: ActiveNetworkInfo
    private val logger: Logger = LoggerFactory.getLogger(NetworkChangeRTTTrigger::class.java)

    @Synchronized
    override fun start() {
        networkChangeProvider.registerListener(this)
    }

    @Synchronized
    override fun stop() {
        networkChangeProvider.unregister()
        // The cached network is not reset here, so after a restart a report of the same network
        // launches no probe.
        rttProbeInitiator.doHClient.run {
            scope?.cancel("Probe cancelled")
            connection = null
        }
    }

    override fun onActiveNetworkChange(activeNetworkInfo: ActiveNetworkInfo) {
        // No probe is launched while there is no connection
        if (!activeNetworkInfo.connected) {
            return
        }
        // Disconnected reports return before this point and never touch the cache. So a drop
        // followed by reconnecting to the same network launches no probe, while two different
        // connected networks in a row launch two.
        if (!this::cachedActiveNetworkInfo.isInitialized || cachedActiveNetworkInfo != activeNetworkInfo) {
            rttProbeInitiator.launchProbe()
            cachedActiveNetworkInfo = activeNetworkInfo
        }
    }
}
