/*
 * Runs the Zygisk process-memory scan on the executor it is given (a single-thread one when built
 * from a Context) and reports the outcome through the publisher. start queues one task that checks
 * whether the rule exists and is enabled, asks the scanner for a match, and publishes either the
 * rule's assessment id with the match or a zero id with no result. stop queues a resolution of the
 * category with an empty set. On a single-thread executor, a stop submitted after start runs only
 * once that scan has finished.
 */
package com.peltara.rootdetectioncore.internal.procmemscandetection

import android.content.Context
import com.peltara.rootdetectioncore.RootDetectionStatus
import com.peltara.rootdetectioncore.internal.DetectionScanner
import com.peltara.rootdetectioncore.internal.RootDetectionRule
import com.peltara.rootdetectioncore.internal.RootDetectionRuleRegistry
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ProcMemScanDetector internal constructor(
    private val ruleFactory: RootDetectionRuleRegistry,
    private val executorService: ExecutorService,
    private val publisher: ProcMemScanPublisher,
    private val zygiskScanner: ZygiskContextScanner
) : DetectionScanner {
    constructor(context: Context) : this(
        RootDetectionRuleRegistry(),
        Executors.newSingleThreadExecutor(),
        ProcMemScanPublisher(context),
        ZygiskContextScanner()
    )

    override fun start() {
        executorService.submit(ZygiskScanTask(ruleFactory, publisher, zygiskScanner))
    }

    override fun stop() {
        executorService.submit {
            publisher.resolveDetections(RootDetectionStatus.Category.PROC_MEM_SCAN_DETECTION, emptySet())
        }
    }

    internal class ZygiskScanTask(
        val ruleFactory: RootDetectionRuleRegistry,
        val publisher: ProcMemScanPublisher,
        val zygiskScanner: ZygiskContextScanner
    ) : Runnable {
        override fun run() {
            val rule = ruleFactory.findRule(RootDetectionRule.DetectionType.PROC_MEM_SCAN_ZYGISK)
            // A missing or disabled rule is reported the same way as a clean scan, so any earlier
            // detection in this category is cleared.
            if (rule == null || !rule.enabled) {
                publisher.publishDetection(0, null)
            } else {
                val context = zygiskScanner.findZygiskContext()
                if (context != null) {
                    publisher.publishDetection(rule.assessmentId, context)
                } else {
                    publisher.publishDetection(0, null)
                }
            }
        }
    }
}
