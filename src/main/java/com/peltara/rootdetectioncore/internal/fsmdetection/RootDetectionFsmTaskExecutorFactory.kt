/*
 * Builds the root detection FSM task executor that the scheduler requests through
 * createTaskExecutor. buildTaskExecutor gathers a new rule registry, the TCP and SELinux detection
 * executors, a command detection helper and the scheduler accessor, and passes them all into one
 * RootDetectionFsmTaskExecutor. The TCP and SELinux executors are kept in their holders. When a
 * holder is empty, the build creates that executor with its own threads and registry and stores
 * it, and later builds reuse the stored instance.
 */
package com.peltara.rootdetectioncore.internal.fsmdetection

import android.content.Context
import com.peltara.acron.scheduler.AcronComponent
import com.peltara.acron.scheduler.TaskExecutor
import com.peltara.acron.scheduler.TaskExecutorFactory
import com.peltara.androidcommons.util.NamedThreadFactory
import com.peltara.commonplatform.Components
import com.peltara.rootdetectioncore.internal.RootDetectionRuleRegistry
import com.peltara.rootdetectioncore.internal.selinuxdetection.SelinuxDetectionScanner
import com.peltara.rootdetectioncore.internal.selinuxdetection.SelinuxDetectionTaskExecutor
import com.peltara.rootdetectioncore.internal.selinuxdetection.SelinuxDetector
import com.peltara.rootdetectioncore.internal.selinuxdetection.SelinuxTaskExecutorHolder
import com.peltara.rootdetectioncore.internal.tcpdetection.TcpDetectionHolder
import com.peltara.rootdetectioncore.internal.tcpdetection.TcpDetectionMonitor
import com.peltara.rootdetectioncore.internal.tcpdetection.TcpDetectionTaskExecutor
import com.peltara.rootdetectioncore.internal.commanddetection.CommandDetectionHelper
import java.util.concurrent.Executors

class RootDetectionFsmTaskExecutorFactory : TaskExecutorFactory {

    override fun createTaskExecutor(context: Context): TaskExecutor = buildTaskExecutor(context)

    companion object {
        // @JvmStatic lets Java code call this as a static method on the factory class, without
        // going through the companion.
        @JvmStatic
        fun buildTaskExecutor(context: Context): RootDetectionFsmTaskExecutor {
            val ruleFactory = RootDetectionRuleRegistry()

            // Initialize and create the TCP detection task executor
            val tcpRuleFactory = RootDetectionRuleRegistry()
            // When the holder already has an executor, that instance is returned and nothing on
            // the right of the elvis is built. On the first build, the new executor runs on one
            // named single thread and is stored for later calls.
            val tcpDetectionTaskExecutor = TcpDetectionHolder.instance ?: TcpDetectionTaskExecutor(
                Executors.newSingleThreadExecutor(NamedThreadFactory(TcpDetectionTaskExecutor.THREAD_NAME)),
                TcpDetectionMonitor(context),
                tcpRuleFactory
            ).also {
                TcpDetectionHolder.instance = it
            }

            val selinuxRuleFactory = RootDetectionRuleRegistry()
            // The SELinux executor gets two separate single threads, one for task handling and one
            // for the scanner, each with its own name.
            val selinuxDetectionTaskExecutor = SelinuxTaskExecutorHolder.instance ?: SelinuxDetectionTaskExecutor(
                Executors.newSingleThreadExecutor(NamedThreadFactory("SelinuxRootDetection-TaskExecutor")),
                Executors.newSingleThreadExecutor(NamedThreadFactory("SelinuxRootDetection-Scanner")),
                SelinuxDetectionScanner(context),
                selinuxRuleFactory,
                SelinuxDetector()
            ).also {
                SelinuxTaskExecutorHolder.instance = it
            }

            val commandDetector = CommandDetectionHelper()
            // The scheduler accessor is looked up from the component registry on every build, not
            // cached here.
            val taskSchedulerAccessor = Components.from(AcronComponent::class.java).taskSchedulerAccessor()

            return RootDetectionFsmTaskExecutor(
                ruleFactory,
                taskSchedulerAccessor,
                tcpDetectionTaskExecutor,
                selinuxDetectionTaskExecutor,
                commandDetector
            )
        }
    }
}
