/*
 * Runs the PID-scan Magisk detection on a caller-supplied executor. start queues a PidScanTask,
 * which reads the matching rule and the native scan result and then hands either a detection or a
 * clear to the publisher. stop queues a resolve of the PID scan category. Both go through the same
 * executor, so with a single-thread executor they run in the order they were submitted.
 */
package com.peltara.rootdetectioncore.internal.pidscandetection

import com.peltara.rootdetectioncore.internal.RootDetectionRule
import com.peltara.rootdetectioncore.internal.RootDetectionRuleRegistry
import com.peltara.rootdetectioncore.RootDetectionStatus
import com.peltara.rootdetectioncore.internal.DetectionScanner
import java.util.concurrent.ExecutorService

class PidScanDetection(val ruleFactory: RootDetectionRuleRegistry,
                       val executorService: ExecutorService,
                       val publisher: PidScanMagiskDetectionPublisher,
                       val nativeHelper: PidScanNativeHelper): DetectionScanner {

    override fun start() {
        executorService.submit(PidScanTask(ruleFactory, publisher, nativeHelper))
    }

    override fun stop() {
        // Runs clearDetections on the executor thread, so it comes after any scan task that is
        // already queued.
        executorService.submit { clearDetections(this) }
    }

    class PidScanTask(val ruleFactory: RootDetectionRuleRegistry,
                      val publisher: PidScanMagiskDetectionPublisher,
                      val nativeHelper: PidScanNativeHelper): Runnable {
        override fun run() {

            // Get the rule.
            val rule = ruleFactory.findRule(RootDetectionRule.DetectionType.PID_SCAN_MAGISK)

            // No rule.
            if (rule == null) {
                // An assessment id of 0 with a null result makes the publisher resolve the
                // category and publish an empty status.
                publisher.publishDetection(0, null)
                return
            }

            // Rule exists, but detection is not enabled.
            if (!rule.enabled || !nativeHelper.isEnabled) {
                // Rule disabled or native scanning disabled are treated the same as no rule.
                publisher.publishDetection(0, null)
                return
            }

            // Get scan result from native.
            val scanResult = nativeHelper.scanResult

            // Result exists, publish detection.
            if(scanResult != null) {
                // The result holds two parts separated by the first "|".
                val pidScanResult = PidScanResult(scanResult.substring(0, scanResult.indexOf("|")),
                        scanResult.substring(scanResult.indexOf("|") + 1, scanResult.length))
                // Only the first "|" splits the result. For example, "a|b|c" gives the parts "a"
                // and "b|c", which are then published under the rule's assessment id.
                publisher.publishDetection(rule.assessmentId, pidScanResult)
                return
            }

            // No result, resolve threat.
            publisher.publishDetection(0, null)
        }
    }

    companion object {
        /**
         * Static, so stop's lambda can pass the outer instance and reach its publisher.
         */
        @JvmStatic
        fun clearDetections(detection: PidScanDetection) {
            detection.publisher.resolveDetections(RootDetectionStatus.Category.PID_SCAN_DETECTION, emptySet())
        }
    }
}
