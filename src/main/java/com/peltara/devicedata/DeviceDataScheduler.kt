package com.peltara.devicedata

import com.peltara.acron.scheduler.TaskExecutor
import java.util.EnumMap

/**
 * Schedules the device data report: daily, or once right away; it is also the task's executor.
 */
interface DeviceDataScheduler : TaskExecutor {
    fun scheduleImmediate(isUnsafeAllowed: Boolean)

    fun schedulePeriodic()

    fun unschedulePeriodic()

    val deviceData: EnumMap<DeviceDataType, Any>
}
