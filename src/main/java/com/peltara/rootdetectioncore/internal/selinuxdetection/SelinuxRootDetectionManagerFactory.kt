/*
 * Builds SelinuxRootDetectionManager objects that all share one SelinuxDetectionTaskExecutor,
 * stored in SelinuxTaskExecutorHolder.instance. The executor is created lazily while holding a
 * lock on the holder class, the same lock getOrCreateExecutor takes. Because of that shared lock,
 * this path and the holder cannot both build an executor at the same time. Whichever runs first
 * sets the instance, and the other reuses it.
 */
package com.peltara.rootdetectioncore.internal.selinuxdetection

import android.content.Context
import com.peltara.acron.scheduler.AcronComponent
import com.peltara.acron.scheduler.TaskExecutor
import com.peltara.acron.scheduler.TaskExecutorFactory
import com.peltara.androidcommons.util.NamedThreadFactory
import com.peltara.commonplatform.Components
import com.peltara.rootdetectioncore.internal.RootDetectionRuleRegistry
import java.util.concurrent.Executors

open class SelinuxRootDetectionManagerFactory(val context: Context) : TaskExecutorFactory {

    fun createManager(): SelinuxRootDetectionManager {
        // A new registry is made on every call but only reaches an executor when no shared one
        // exists yet.
        val ruleRegistry = RootDetectionRuleRegistry()
        val taskExecutor = synchronized(SelinuxTaskExecutorHolder::class.java) {
            SelinuxTaskExecutorHolder.instance ?: SelinuxDetectionTaskExecutor(Executors.newSingleThreadExecutor(
                    NamedThreadFactory("SelinuxRootDetection-TaskExecutor")),
                    Executors.newSingleThreadExecutor(NamedThreadFactory("SelinuxRootDetection-Scanner")),
                    SelinuxDetectionScanner(context), ruleRegistry, SelinuxDetector()).also {
                SelinuxTaskExecutorHolder.instance = it
            }
        }
        // Every manager gets the shared executor plus the task scheduler accessor from the Acron
        // component.
        return SelinuxRootDetectionManager(taskExecutor,
                Components.from(AcronComponent::class.java).taskSchedulerAccessor())
    }

    // the factory's own context is used, not the one passed in
    final override fun createTaskExecutor(context: Context): TaskExecutor {
        return createManager()
    }
}
