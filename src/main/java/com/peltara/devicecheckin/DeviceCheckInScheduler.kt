package com.peltara.devicecheckin

import com.peltara.acron.scheduler.TaskExecutor

/**
 * Schedules the device check-in: once now, or periodically; it is also the task's executor.
 */
interface DeviceCheckInScheduler : TaskExecutor {
    fun scheduleImmediate()

    fun schedulePeriodic(period: Long)

    fun unschedulePeriodic()
}
