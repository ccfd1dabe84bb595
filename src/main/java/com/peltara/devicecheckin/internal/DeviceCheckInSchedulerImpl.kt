/*
 * Schedules device check-in tasks and runs them. Both the one-shot and periodic TaskInfos name
 * DeviceCheckInSchedulerFactory as their executor class. When a task runs, onRunTask asks the
 * timer whether enough time has passed, then calls the sender, records the time and fires the
 * success callback. The timer's stored time is the state shared between runs and with
 * unschedulePeriodic.
 */
package com.peltara.devicecheckin.internal

import com.peltara.acron.scheduler.ExecutionParams
import com.peltara.acron.scheduler.ExecutionResult
import com.peltara.acron.scheduler.TaskSchedulerAccessor
import com.peltara.acron.scheduler.task.TaskInfo
import com.peltara.devicecheckin.DeviceCheckInScheduler
import com.peltara.devicecheckin.DeviceCheckInSchedulerFactory
import com.peltara.devicecheckin.DeviceCheckInSuccessCallback
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory

class DeviceCheckInSchedulerImpl(sender: DeviceCheckInSenderImpl,
                                 val successCallback: DeviceCheckInSuccessCallback,
                                 val timer: DeviceCheckInTimer,
                                 val taskSchedulerAccessor: TaskSchedulerAccessor) : DeviceCheckInScheduler {

    val sender: DeviceCheckInSender = sender

    private val logger: Logger = LoggerFactory.getLogger(DeviceCheckInSchedulerImpl::class.java)

    companion object {
        // Distinct tags keep the one-shot and periodic tasks apart, and unschedulePeriodic cancels
        // only SCHEDULED_TASK.
        const val TASK_ONE_SHOT_RUN = "DeviceCheckInScheduler.TASK_ONE_SHOT_RUN"
        const val SCHEDULED_TASK = "DeviceCheckInScheduler.SCHEDULED_TASK"
    }

    override fun scheduleImmediate() {
        logger.debug("Scheduling an immediate device check-in task")
        val taskScheduler = taskSchedulerAccessor.get()

        val taskInfo = TaskInfo.Builder(TASK_ONE_SHOT_RUN, DeviceCheckInSchedulerFactory::class.java).build()
        taskScheduler.schedule(taskInfo)
    }

    override fun schedulePeriodic(period: Long) {
        var taskInfo = TaskInfo.Builder(SCHEDULED_TASK, DeviceCheckInSchedulerFactory::class.java)
                .setPersisted(true)
                .setPeriodic(period).build()
        taskSchedulerAccessor.get().scheduleIfNotPending(taskInfo)
        logger.debug("Scheduling an periodic device check-in task for $period")
    }

    override fun onRunTask(params: ExecutionParams): ExecutionResult {
        logger.debug("The scheduler attempting to run device check in.")

        if (!timer.hasTimeElapsedSinceLastCheckIn()) {
            logger.debug("Checked in to recently. Can't run the device check.")
        } else {
            // The time is saved and the callback fired only after send returns; if send throws,
            // neither happens, so the next run tries again.
            sender.send()
            timer.saveCheckInTime()
            successCallback.onDeviceCheckInSuccess()
        }

        // Success is reported even when the run was skipped for being too soon.
        return ExecutionResult.RESULT_SUCCESS
    }

    override fun onTaskConditionChanged(executionParams: ExecutionParams): ExecutionResult? {
        return null
    }

    override fun unschedulePeriodic() {

        // The stored time is cleared only when cancellation reports true, so a later run is not
        // held back by the old check-in.
        if (taskSchedulerAccessor.get().safelyCancelPending(SCHEDULED_TASK)) {
            timer.clearCheckInTime()
        }

    }

}
