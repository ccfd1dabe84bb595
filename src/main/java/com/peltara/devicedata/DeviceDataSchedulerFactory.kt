/*
 * Lets the Acron scheduler obtain the device data task executor, which is a
 * DeviceDataSchedulerImpl. It is built from a DeviceDataSender bound to this factory's context and
 * from the task scheduler accessor registered in AcronComponent.
 */
package com.peltara.devicedata

import android.content.Context

import com.peltara.acron.scheduler.AcronComponent
import com.peltara.acron.scheduler.TaskExecutor
import com.peltara.acron.scheduler.TaskExecutorFactory
import com.peltara.commonplatform.Components
import com.peltara.devicedata.internal.DeviceDataSchedulerImpl
import com.peltara.devicedata.internal.DeviceDataSender

open class DeviceDataSchedulerFactory(private val context: Context) : TaskExecutorFactory {

    /**
     * The context argument is ignored, and the context given to the constructor is used instead.
     */
    override fun createTaskExecutor(context: Context): TaskExecutor {
        return create()
    }

    /**
     * Every call builds a new sender and a new scheduler, and nothing is cached.
     */
    open fun create(): DeviceDataScheduler {
        val sender = DeviceDataSender(context)
        val taskSchedulerAccessor = Components.from(AcronComponent::class.java).taskSchedulerAccessor()
        return DeviceDataSchedulerImpl(sender, taskSchedulerAccessor)
    }
}
