/*
 * Runs a native scan on a background executor and reports its result through
 * SlashDevScanPublisher. start() keeps only the policy's extended rules aimed at
 * SLASH_DEV_SCAN_MAGISK. It turns them into a SlashDevScanRulesManager that yields an API level
 * range, then submits a SlashDevScanTask. stop() submits a task that resolves the category with an
 * empty set. With the default single-thread executor these tasks run one at a time in submission
 * order, so a stop issued after start is handled only after the scan task finishes.
 */
package com.peltara.rootdetectioncore.internal.slashdevscandetection

import android.content.Context
import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.commonplatform.Components
import com.peltara.rootdetectioncore.RootDetectionStatus
import com.peltara.rootdetectioncore.internal.DetectionScanner
import com.peltara.rootdetectioncore.internal.RootDetectionRule
import com.peltara.rootdetectioncore.internal.RootDetectionRuleRegistry
import com.peltara.security.threatnet.policy.v3.ExtendedHeuristicRules
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class SlashDevScanDetector(
    private val ruleFactory: RootDetectionRuleRegistry,
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(),
    private val publisher: SlashDevScanPublisher,
    private val nativeHelper: SlashDevScanNativeHelper
) : DetectionScanner {

    /**
     * Convenience constructor that builds the publisher from the context and a fresh native
     * helper, and keeps the default single-thread executor.
     */
    constructor(context: Context, ruleFactory: RootDetectionRuleRegistry) :
        this(
            ruleFactory,
            publisher = SlashDevScanPublisher(context),
            nativeHelper = SlashDevScanNativeHelper()
        )

    override fun start() {
        // Keep only the extended rules that extend the Magisk /dev scan rule
        val extendedRules = ArrayList<ExtendedHeuristicRules.ExtendedHeuristicRule>()
        // Rules are matched by the id they extend, so a rule whose idToExtend maps to any other
        // DetectionType is left out.
        for (rule in ruleFactory.policyManager.extendedFirmwareDetectionRules) {
            if (RootDetectionRule.DetectionType.fromOtaId(rule.idToExtend) == RootDetectionRule.DetectionType.SLASH_DEV_SCAN_MAGISK) {
                extendedRules.add(rule)
            }
        }
        val rulesManager = SlashDevScanRulesManager(extendedRules)
        // The rules are read now, on the caller's thread, while the rule lookup, scan and
        // publishing happen later on the executor thread.
        executor.submit(SlashDevScanTask(ruleFactory, rulesManager, publisher, nativeHelper))
    }

    override fun stop() {
        executor.submit {
            publishEmptyStatus()
        }
    }

    private fun publishEmptyStatus() {
        publisher.resolveDetections(
            RootDetectionStatus.Category.SLASH_DEV_SCAN_DETECTION,
            emptySet()
        )
    }

    class SlashDevScanTask(
        private val ruleFactory: RootDetectionRuleRegistry,
        private val rulesManager: SlashDevScanRulesManager,
        private val publisher: SlashDevScanPublisher,
        private val nativeHelper: SlashDevScanNativeHelper
    ) : Runnable {

        override fun run() {
            val rootKitRule = ruleFactory.findRule(RootDetectionRule.DetectionType.SLASH_DEV_SCAN_MAGISK)

            // A missing or disabled rule skips the scan and falls through to the empty publish at
            // the end.
            if (rootKitRule != null && rootKitRule.enabled) {
                val androidCommonsComponent =
                    Components.from(AndroidCommonsComponent::class.java).buildWrapper()
                val sdkInt = androidCommonsComponent.sdkInt
                val minSdk = rulesManager.minApiVersion
                val maxSdk = rulesManager.maxApiVersion

                // Example: minSdk 26 and maxSdk 30 give true on API 28, false on API 33 and false
                // on API 24. minSdk 26 and maxSdk 0 give true on any API from 26 upwards. minSdk 0
                // is never compatible and throws in debug builds.
                val isCompatible = when {
                    minSdk > 0 && sdkInt >= minSdk && maxSdk >= minSdk -> sdkInt <= maxSdk
                    // A max api level of 0 leaves the range open upwards
                    minSdk > 0 && sdkInt >= minSdk && maxSdk == 0 -> true
                    else -> {
                        // Debug builds fail fast on a malformed api level range
                        if (rulesManager.buildInfo.isDebug &&
                            (minSdk == 0 || (maxSdk != 0 && maxSdk < minSdk) || minSdk < 0 || maxSdk < 0)
                        ) {
                            throw RuntimeException("Invalid values for api versions: (${rulesManager.minApiVersion},${rulesManager.maxApiVersion})")
                        }
                        false
                    }
                }

                if (isCompatible) {
                    // A null result means nothing was found, and, like an incompatible API level,
                    // it ends in the empty publish below.
                    val slashDevScanResult: SlashDevScanResult? = nativeHelper.scan()
                    if (slashDevScanResult != null) {
                        publisher.publishResult(rootKitRule.assessmentId, slashDevScanResult)
                        return
                    }
                }
            }
            // The 0 assessment id has no effect, because publishResult takes its empty path
            // whenever the result is null.
            publisher.publishResult(0, null)
        }
    }
}
