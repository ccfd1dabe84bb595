/*
 * Runs a native scan for the Magisk su pty rule off the calling thread and hands the outcome to
 * the publisher. start() submits a ScanTask, which looks up the rule, checks that it is enabled,
 * calls the native helper and splits its string into a SuPtyScanResult. stop() submits a task that
 * resolves the category with no detections. Both go through the same executor, so with a
 * single-thread executor, as the holder builds, a stop runs after any scan queued before it.
 */
package com.peltara.rootdetectioncore.internal.suptyscandetection

import com.peltara.rootdetectioncore.RootDetectionStatus
import com.peltara.rootdetectioncore.internal.DetectionScanner
import com.peltara.rootdetectioncore.internal.RootDetectionRule
import com.peltara.rootdetectioncore.internal.RootDetectionRuleRegistry
import java.util.concurrent.ExecutorService

class SuPtyScanInvestigator(
    private val ruleFactory: RootDetectionRuleRegistry,
    private val executorService: ExecutorService,
    private val publisher: SuPtyScanRootDetectionPublisher,
    private val nativeHelper: SuPtyScanNativeHelper
) : DetectionScanner {

    class ScanTask(
        private val ruleFactory: RootDetectionRuleRegistry,
        private val publisher: SuPtyScanRootDetectionPublisher,
        private val nativeHelper: SuPtyScanNativeHelper
    ) : Runnable {
        /**
         * A missing rule, a disabled rule and a null native result each publish assessment id 0
         * with a null result, which the publisher handles by clearing the category.
         */
        override fun run() {
            ruleFactory.findRule(RootDetectionRule.DetectionType.SU_PTY_SCAN_MAGISK)?.let {
                if (it.enabled) {
                    nativeHelper.scan()?.let { result ->
                        // Split the native scan result at the first '|'
                        val index = result.indexOf("|")
                        // Only the first '|' separates the parts: for "a|b|c" the first part is
                        // "a" and the last part is "b|c".
                        val firstPart = result.substring(0, index)
                        val lastPart = result.substring(index + 1, result.length)
                        publisher.publish(it.assessmentId, SuPtyScanResult(firstPart, lastPart))
                    } ?: publisher.publish(0L, null)
                } else {
                    publisher.publish(0L, null)
                }
            } ?: publisher.publish(0L, null)
        }
    }

    override fun start() {
        // A new task is submitted on every call, so repeated starts queue one scan each.
        executorService.submit(ScanTask(ruleFactory, publisher, nativeHelper))
    }

    override fun stop() {
        executorService.submit{this.publishEmpty()}
    }

    private fun publishEmpty() {
        publisher.resolveDetections(RootDetectionStatus.Category.SU_PTY_SCAN_DETECTION, emptySet())
    }
}
