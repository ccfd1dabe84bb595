/*
 * Builds the device check-in scheduler by wiring a new sender and timer to a success callback and
 * a task scheduler accessor, both looked up through Components; the same object is handed to the
 * task framework as its executor.
 */
package com.peltara.devicecheckin

import android.content.Context

import com.peltara.acron.scheduler.AcronComponent
import com.peltara.acron.scheduler.TaskExecutor
import com.peltara.acron.scheduler.TaskExecutorFactory
import com.peltara.acron.scheduler.TaskSchedulerAccessor
import com.peltara.commonplatform.Components
import com.peltara.devicecheckin.internal.DeviceCheckInSchedulerImpl
import com.peltara.devicecheckin.internal.DeviceCheckInSenderImpl
import com.peltara.devicecheckin.internal.DeviceCheckInTimer

open class DeviceCheckInSchedulerFactory(val context : Context) : TaskExecutorFactory {

    open fun create(): DeviceCheckInScheduler {
        val sender: DeviceCheckInSenderImpl = DeviceCheckInSenderImpl()
        val successCallback: DeviceCheckInSuccessCallback = Components.from(DeviceCheckInComponent::class.java).deviceCheckInSuccessCallback()
        val timer = DeviceCheckInTimer(context)
        val accessor: TaskSchedulerAccessor = Components.from(AcronComponent::class.java).taskSchedulerAccessor()
        return DeviceCheckInSchedulerImpl(sender, successCallback, timer, accessor)
    }

    /**
     * The context argument is ignored: the executor is built from the constructor's context, and
     * each call yields a fresh scheduler.
     */
    override fun createTaskExecutor(context: Context?) : TaskExecutor {
        return create()
    }

}
