package com.peltara.safebrowsingcore

import com.peltara.safebrowsingcore.internal.pausedreason.PausedReasonNotifier
import com.peltara.safebrowsingcore.pausedreason.SafeBrowsingPausedReasonPublisher

/** Hands out the paused-reason notifier as publisher and as listener manager. */
class SafeBrowsingPausedReasonFactory {
    companion object {
        @JvmStatic
        fun getPublisherInstance(): SafeBrowsingPausedReasonPublisher = PausedReasonNotifier.getInstance()

        @JvmStatic
        fun getListenerManagerInstance(): ListenerManager<SafeBrowsingPausedReasonListener> = PausedReasonNotifier.getInstance()
    }
}
