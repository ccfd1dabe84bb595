/*
 * Lets the scheduler framework create the task executor for the su pty scan. Each
 * createTaskExecutor call builds a new SuPtyScanTaskExecutor. It is wired to the shared
 * investigator from SuPtyScanInvestigatorHolder, to the task scheduler accessor from the Acron
 * component and to a fresh single-thread scheduled executor.
 */
package com.peltara.rootdetectioncore.internal.suptyscandetection

import android.content.Context
import com.peltara.acron.scheduler.AcronComponent
import com.peltara.acron.scheduler.TaskExecutor
import com.peltara.acron.scheduler.TaskExecutorFactory
import com.peltara.acron.scheduler.TaskSchedulerAccessor
import com.peltara.androidcommons.util.NamedThreadFactory
import com.peltara.commonplatform.Components
import java.util.concurrent.Executors

class SuPtyScanRootDetectionManagerFactory(private val context: Context) :
    TaskExecutorFactory {

    /**
     * The applicationContext argument is not used; the context passed to the constructor builds
     * the dependencies.
     */
    override fun createTaskExecutor(applicationContext: Context): TaskExecutor {
        return buildTaskExecutor()
    }

    private fun buildTaskExecutor(): SuPtyScanTaskExecutor {
        val investigator = SuPtyScanInvestigatorHolder(context).getInvestigator()
        val taskSchedulerAccessor: TaskSchedulerAccessor =
            Components.from(AcronComponent::class.java).taskSchedulerAccessor()
        // Each call makes a new scheduled executor, so every task executor built here has its own
        // timer thread.
        val scheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor(NamedThreadFactory("SuPtyScanManager"))
        return SuPtyScanTaskExecutor(
            investigator,
            taskSchedulerAccessor,
            scheduledExecutorService
        )
    }
}
