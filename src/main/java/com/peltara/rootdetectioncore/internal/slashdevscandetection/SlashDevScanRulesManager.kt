/*
 * Reads the API level range for the scan from extended heuristic rules, setting minApiVersion and
 * maxApiVersion once in the constructor. Only rules with currentRuleId 1 are read, and the first
 * two ints of their data become the lower and upper bounds.
 */
package com.peltara.rootdetectioncore.internal.slashdevscandetection

import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.BuildInfo
import com.peltara.commonplatform.Components
import com.peltara.security.threatnet.policy.v3.ExtendedHeuristicRules
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import java.util.ArrayList

internal class SlashDevScanRulesManager(
    extendedHeuristicRules: ArrayList<ExtendedHeuristicRules.ExtendedHeuristicRule>
) {

    private companion object {
        val logger: Logger = LoggerFactory.getLogger(SlashDevScanRulesManager::class.java)
    }
    val buildInfo: BuildInfo =
        Components.from(AndroidCommonsComponent::class.java).buildInfo()

    /**
     * Both bounds stay 0 when no usable rule is given, which SlashDevScanTask treats as not
     * compatible.
     */
    var minApiVersion: Int = 0
    var maxApiVersion: Int = 0

    init {
        // If several rules carry id 1, the last one with enough data sets the bounds.
        for (rule in extendedHeuristicRules) {
            when (rule.currentRuleId) {
                1 -> {
                    val data = rule.intData
                    // Too little data throws in debug builds but only logs in release builds,
                    // keeping whatever bounds were set before.
                    if (data.count() >= 2) {
                        minApiVersion = data[0]
                        maxApiVersion = data[1]
                    } else if (buildInfo.isDebug) {
                        throw RuntimeException("Missing data for API versions")
                    } else {
                        logger.error("[root-detection] SlashDevScanExtendedRulesManager: Missing data for API versions")
                    }
                }

                else -> {
                    // Other extended rules are ignored
                }
            }
        }
    }
}
