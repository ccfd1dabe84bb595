/*
 * Runs a threat poll that fetches the latest micropush commands, but only when at least two
 * minutes have passed since the poll manager's last execution. Otherwise it does nothing.
 */
package com.peltara.sdkcoresecurity.internal

import com.peltara.commonplatform.Components
import com.peltara.shaded.slf4j.LoggerFactory
import com.peltara.threatsynccore.ThreatPollManager
import com.peltara.threatsynccore.ThreatSyncComponent
import java.util.concurrent.TimeUnit

internal class ThreadPollRunnable(private val threatPollManager: ThreatPollManager) : Runnable {

    constructor() : this(Components.from(ThreatSyncComponent::class.java).providesThreatPollManager())

    override fun run() {
        // For example, if the last run was 90 s ago, 90000 < 120000 and the poll is skipped.
        if ((System.currentTimeMillis() - threatPollManager.lastExecutionTime) >= minPollIntervalMs) {
            logger.debug("Scheduling threat poll")
            threatPollManager.fetchLatestMicropushCommands()
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(ThreadPollRunnable::class.java)
        private val minPollIntervalMs = TimeUnit.MINUTES.toMillis(2)
    }
}
