/*
 * Schedules device data sends through the Acron task scheduler. There are two kinds of task: a
 * persisted task that repeats every day, and one-shot tasks queued on demand. Both name
 * DeviceDataSchedulerFactory, whose createTaskExecutor returns a new instance of this class. When
 * the task runs, onRunTask reads the immediate flag from the task extras to choose how the sender
 * sends. The periodic and one-shot tasks use different tags, so cancelling the periodic one leaves
 * one-shot tasks alone.
 */
package com.peltara.devicedata.internal

import com.peltara.acron.scheduler.ExecutionParams
import com.peltara.acron.scheduler.ExecutionResult
import com.peltara.acron.scheduler.TaskScheduler
import com.peltara.acron.scheduler.TaskSchedulerAccessor
import com.peltara.acron.scheduler.task.TaskExtra
import com.peltara.acron.scheduler.task.TaskInfo
import com.peltara.devicedata.DeviceDataScheduler
import com.peltara.devicedata.DeviceDataSchedulerFactory
import com.peltara.devicedata.DeviceDataType
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory

import java.util.EnumMap

/**
 * Task scheduled manager.
 */
internal class DeviceDataSchedulerImpl internal constructor(
    deviceDataSender: DeviceDataSender,
    taskSchedulerAccessor: TaskSchedulerAccessor
) : DeviceDataScheduler {
    private val LOG: Logger = LoggerFactory.getLogger(DeviceDataSchedulerImpl::class.java)
    /**
     * Holds the DeviceDataSender from the constructor, typed as its base class.
     */
    private val sender: BaseDeviceDataSender
    private val taskSchedulerAccessor: TaskSchedulerAccessor

    init {
        this.sender = deviceDataSender
        this.taskSchedulerAccessor = taskSchedulerAccessor
    }

    override fun scheduleImmediate(isUnsafeAllowed: Boolean) {
        LOG.debug("immediate task scheduled")
        val scheduler: TaskScheduler = taskSchedulerAccessor.get()
        val extra = TaskExtra()
        // onRunTask reads this flag; when it is true, the task sends immediately instead of taking
        // the normal path.
        extra.putBoolean(TASK_EXTRA_IMMEDIATE_UNSAFE_BOOLEAN, isUnsafeAllowed)
        // There is no period and no persistence, so the task runs once. Each call queues another
        // one through schedule.
        val taskInfo = TaskInfo.Builder(TASK_ONE_SHOT_RUN, DeviceDataSchedulerFactory::class.java)
        .setExtras(extra)
        .build()
        scheduler.schedule(taskInfo)
    }

    override fun schedulePeriodic() {
        // The interval is PERIOD_MILLIS, and the task is persisted.
        val periodicTaskInfo = TaskInfo.Builder(SCHEDULED_TASK, DeviceDataSchedulerFactory::class.java)
            .setPeriodic(PERIOD_MILLIS).setPersisted(true).build()
        LOG.debug("periodic task scheduled to run for every: " + periodicTaskInfo.intervalMillis)
        taskSchedulerAccessor.get().scheduleIfNotPending(periodicTaskInfo)
    }

    override fun unschedulePeriodic() {
        // Cancels only tasks tagged SCHEDULED_TASK, so queued one-shot runs are unaffected.
        taskSchedulerAccessor.get().safelyCancelPending(SCHEDULED_TASK)
    }

    override val deviceData: EnumMap<DeviceDataType, Any>
        get() = sender.deviceData

    override fun onRunTask(executionParams: ExecutionParams): ExecutionResult {
        LOG.debug("onRunTask called")
        // Periodic tasks carry no extras, so the default of false routes them to sendDeviceData. A
        // one-shot task scheduled with isUnsafeAllowed = false takes the same path.
        if (executionParams.extras.getBoolean(
                TASK_EXTRA_IMMEDIATE_UNSAFE_BOOLEAN,
                false
            )
        ) {
            LOG.debug("executing one-time run to send device data")
            sender.sendDeviceDataImmediately()
        } else {
            sender.sendDeviceData()
        }
        // Reports success whichever send path was taken.
        return ExecutionResult.RESULT_SUCCESS
    }

    /**
     * This task never reacts to condition changes and returns null.
     */
    override fun onTaskConditionChanged(params: ExecutionParams): ExecutionResult? {
        // Do nothing
        return null
    }

    companion object {
        private const val SCHEDULED_TASK = "DeviceDataScheduler.SCHEDULED_TASK"
        private const val TASK_ONE_SHOT_RUN = "DeviceDataScheduler.TASK_ONE_SHOT_RUN"
        private const val TASK_EXTRA_IMMEDIATE_UNSAFE_BOOLEAN = "DeviceDataScheduler.IMMEDIATE_UNSAFE_BOOLEAN"
        // One day.
        private const val PERIOD_MILLIS = 86400000L
    }
}
