/*
 * Connects the scheduler framework to the investigator. Each onRunTask call starts one scan and
 * reports success at once, because start() only submits work and does not wait for it.
 * scheduleScans sets up a fixed-rate repeat of startScan. The scanFuture it checks lives in the
 * companion object, so only the first call across all instances creates that schedule.
 */
package com.peltara.rootdetectioncore.internal.suptyscandetection

import com.peltara.acron.scheduler.ExecutionParams
import com.peltara.acron.scheduler.ExecutionResult
import com.peltara.acron.scheduler.TaskExecutor
import com.peltara.acron.scheduler.TaskSchedulerAccessor
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class SuPtyScanTaskExecutor(
    private val investigator: SuPtyScanInvestigator,
    private val taskSchedulerAccessor: TaskSchedulerAccessor,
    private val scheduler: ScheduledExecutorService
) : TaskExecutor {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(SuPtyScanTaskExecutor::class.java)
        private var scanFuture: ScheduledFuture<*>? = null
        private val initialDelayMillis: Long = TimeUnit.SECONDS.toMillis(0)
        /**
         * 30 s between scan starts; the retry and long delays are 60000 ms and 1800000 ms.
         */
        private val scanPeriodMillis: Long = TimeUnit.SECONDS.toMillis(30)
        private val retryDelayMillis: Long = TimeUnit.MINUTES.toMillis(1)
        private val longDelayMillis: Long = TimeUnit.MINUTES.toMillis(30)
    }

    @Synchronized private fun scheduleScans() {
        if (scanFuture == null) {
            // With a delay of 0 and a period of 30000 ms, scans start at 0 s, 30 s, 60 s and so
            // on, until the returned future is cancelled.
            scanFuture = scheduler.scheduleAtFixedRate(
                this::startScan,
                initialDelayMillis,
                scanPeriodMillis,
                TimeUnit.MILLISECONDS
            )
        }
    }

    private fun startScan() {
        investigator.start()
    }

    override fun onRunTask(params: ExecutionParams): ExecutionResult {
        investigator.start()
        return ExecutionResult.RESULT_SUCCESS
    }

    /**
     * Returns no result and starts no scan when task conditions change.
     */
    override fun onTaskConditionChanged(params: ExecutionParams): ExecutionResult? {
        return null
    }
}
