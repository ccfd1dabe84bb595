package com.peltara.safebrowsingcore.internal

import com.peltara.androidcommons.network.NetworkInfoProvider
import com.peltara.safebrowsingcore.PrivateDnsSessionStore

/**
 * Records each private DNS mode of the usage report period as a session; reset starts a new
 * period from the current mode.
 */
class PrivateDnsModeTracker(private val sessionStore: PrivateDnsSessionStore = PrivateDnsSessionStoreImpl()) {
    fun onPrivateDnsModeChanged(mode: NetworkInfoProvider.PrivateDnsMode) = sessionStore.addSession(mode)

    fun reset() = sessionStore.clearSessions()
}
