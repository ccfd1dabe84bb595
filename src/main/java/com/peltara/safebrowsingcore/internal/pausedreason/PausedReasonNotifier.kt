/*
 * Keeps a set of paused-reason listeners and passes pause and resolve notifications to all of
 * them. register and unregister change the set while holding the instance lock. Each notify call
 * copies the set under that same lock and then calls the listeners outside it. A listener can
 * therefore register or unregister during a callback without disturbing the loop.
 */
package com.peltara.safebrowsingcore.internal.pausedreason

import com.peltara.androidcommons.factory.SingletonHolderWithoutArgs
import com.peltara.commonclient.application.ApplicationScope
import com.peltara.safebrowsingcore.ListenerManager
import com.peltara.safebrowsingcore.SafeBrowsingPausedReason
import com.peltara.safebrowsingcore.SafeBrowsingPausedReasonListener
import com.peltara.safebrowsingcore.pausedreason.SafeBrowsingPausedReasonPublisher

/**
 * A class that manages SafeBrowsingPausedReasonListener implementations and notifies them of changes to the paused reason for SafeBrowsing
 */
@ApplicationScope
class PausedReasonNotifier : SafeBrowsingPausedReasonPublisher, ListenerManager<SafeBrowsingPausedReasonListener> {

    /**
     * Singleton holder for [PausedReasonNotifier]
     */
    companion object : SingletonHolderWithoutArgs<PausedReasonNotifier>({ PausedReasonNotifier() })

    /**
     * A set, so registering the same listener twice keeps one entry and that listener is notified
     * once per event; removing an absent listener does nothing.
     */
    private val listeners: MutableSet<SafeBrowsingPausedReasonListener> = mutableSetOf()

    override fun register(listener: SafeBrowsingPausedReasonListener) {
        synchronized(this) {
            listeners.add(listener)
        }
    }

    override fun unregister(listener: SafeBrowsingPausedReasonListener) {
        synchronized(this) {
            listeners.remove(listener)
        }
    }

    override fun notifyResolve(reason: SafeBrowsingPausedReason) {
        // The copy is a snapshot, so a listener added while this loop runs is not called for this
        // reason.
        synchronized(this) { listeners.toSet() }.forEach {
            it.onResolve(reason)
        }
    }

    override fun notifyPaused(reason: SafeBrowsingPausedReason) {
        synchronized(this) { listeners.toSet() }.forEach {
            it.onPause(reason)
        }
    }
}
