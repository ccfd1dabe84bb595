/*
 * Scans the current process's context lines for one containing "zygote" and reports the result
 * through the publisher. start queues one scan task and stop queues a task that resolves the
 * category with an empty set. Both go to the same single-thread executor, so they run in
 * submission order and a stop issued after start resolves only once the scan has finished. The
 * scan runs only when the registry returns the rule and it is enabled; otherwise a null detection
 * is published.
 */
package com.peltara.rootdetectioncore.internal.procattrprevscandetection

import android.content.Context
import com.peltara.rootdetectioncore.RootDetectionStatus
import com.peltara.rootdetectioncore.internal.DetectionScanner
import com.peltara.rootdetectioncore.internal.RootDetectionRule
import com.peltara.rootdetectioncore.internal.RootDetectionRuleRegistry
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class ProcAttrPrevScanDetector(
    private val ruleFactory: RootDetectionRuleRegistry,
    private val executor: ExecutorService,
    private val publisher: ProcAttrPrevScanDetectionPublisher,
    private val zygiskContextScanner: ZygiskContextScanner
) : DetectionScanner {

    constructor(context: Context) : this(
        RootDetectionRuleRegistry(),
        Executors.newSingleThreadExecutor(),
        ProcAttrPrevScanDetectionPublisher(context),
        ZygiskContextScanner(0)
    )

    /**
     * Each call queues one more scan, and the single worker thread runs queued scans one after
     * another.
     */
    override fun start() {
        executor.submit(ZygiskScanTask(ruleFactory, publisher, zygiskContextScanner))
    }

    /**
     * Routed through the executor so that clearing cannot overtake a scan that is already queued.
     */
    override fun stop() {
        executor.submit {
            reportEmptyResult()
        }
    }

    private fun reportEmptyResult() {
        publisher.resolveDetections(RootDetectionStatus.Category.PROC_ATTR_PREV_SCAN_DETECTION, emptySet())
    }

    private class ZygiskScanTask(
        private val ruleFactory: RootDetectionRuleRegistry,
        private val publisher: ProcAttrPrevScanDetectionPublisher,
        private val zygiskContextScanner: ZygiskContextScanner
    ) : Runnable {

        override fun run() {
            val rule = ruleFactory.findRule(RootDetectionRule.DetectionType.PROC_ATTR_PREV_SCAN_ZYGISK)

            if (rule != null && rule.enabled) {
                // The first scanned line of this process that mentions zygote is reported as a detection
                val detection = zygiskContextScanner.contextScanner
                    .scan(zygiskContextScanner.processWrapper.myPid)
                    .firstOrNull { it.contains("zygote") }
                    ?.let { ZygoteProcessLine(it) }
                if (detection != null) {
                     publisher.publishDetection(rule.assessmentId, detection)
                     return
                }
            }
            // Reached when the rule is missing or disabled or no line matched, and each of these
            // cases publishes null, which clears the category.
            publisher.publishDetection(0, null)
        }
    }
}
