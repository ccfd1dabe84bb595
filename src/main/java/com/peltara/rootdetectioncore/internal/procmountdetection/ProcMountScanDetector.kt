/*
 * Queues a proc mount scan on an executor each time start is called. On stop it queues a task that
 * clears the PROC_MOUNT_SCAN_KERNEL_SU category. ScanTask looks up the rule in the registry and
 * asks the scanner's mountsScanner for a mount matching the path built from
 * KernelSUContextScanner.ENCODED_PATH. It then hands the publisher either the rule's assessmentId
 * with a MountScanResult, or zero with null. With the default single-thread executor, start and
 * stop tasks run in the order they were submitted.
 */
package com.peltara.rootdetectioncore.internal.procmountdetection

import android.content.Context
import com.peltara.rootdetectioncore.RootDetectionStatus
import com.peltara.rootdetectioncore.internal.DetectionScanner
import com.peltara.rootdetectioncore.internal.RootDetectionRule
import com.peltara.rootdetectioncore.internal.RootDetectionRuleRegistry
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs the KernelSU proc mount scan on a background executor and publishes its result.
 */
class ProcMountScanDetector(
    private val ruleFactory: RootDetectionRuleRegistry,
    private val executor: ExecutorService,
    private val publisher: ProcMountScanPublisher,
    private val scanner: KernelSUContextScanner
) : DetectionScanner {

    /**
     * Each detector built this way gets its own single-thread executor, so separate instances scan
     * on separate threads.
     */
    constructor(context: Context) : this(
        RootDetectionRuleRegistry(),
        Executors.newSingleThreadExecutor(),
        ProcMountScanPublisher(context),
        KernelSUContextScanner()
    )

    override fun start() {
        executor.submit(ScanTask(ruleFactory, publisher, scanner))
    }

    override fun stop() {
        // The clear is queued instead of run directly, so on a single-thread executor it cannot
        // overtake a scan submitted earlier.
        executor.submit {
            publisher.resolveDetections(RootDetectionStatus.Category.PROC_MOUNT_SCAN_KERNEL_SU, emptySet())
        }
    }

    class ScanTask(
        private val ruleFactory: RootDetectionRuleRegistry,
        private val publisher: ProcMountScanPublisher,
        private val scanner: KernelSUContextScanner
    ) : Runnable {
        override fun run() {
            val procRule = ruleFactory.findRule(RootDetectionRule.DetectionType.PROC_MOUNT_SCAN_KERNEL_SU)
            // a missing or disabled rule is reported as no detection
            if (procRule == null || !procRule.enabled) {
                publisher.publishDetection(0, null)
                return
            }
            // A null from scanMounts means no matching mount, which is published below as zero
            // with null.
            val mountPoint = scanner.mountsScanner.scanMounts(String(KernelSUContextScanner.ENCODED_PATH))
            val result = mountPoint?.let { MountScanResult(it) }
            if (result != null) {
                publisher.publishDetection(procRule.assessmentId, result)
            } else {
                publisher.publishDetection(0, null)
            }
        }
    }
}
