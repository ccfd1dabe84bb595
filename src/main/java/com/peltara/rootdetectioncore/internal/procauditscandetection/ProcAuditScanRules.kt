/*
 * Reads proc audit scan settings from a list of extended heuristic rules, keyed by each rule's
 * currentRuleId. Every field starts at a default, and each recognised rule with enough intData
 * overwrites it; rules with other ids or too little data are skipped, and a later rule with the
 * same id wins. Ids 3 and 4 hold one value per client detection type, index 0 for SNAPSHOT and
 * index 1 for any other type. In debug builds bad values for those ids throw, while release builds
 * fall back to a default or to disabled.
 */
package com.peltara.rootdetectioncore.internal.procauditscandetection

import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.BuildInfo
import com.peltara.commonplatform.Components
import com.peltara.rootdetectioncore.RootDetectionComponent
import com.peltara.rootdetectioncore.RootDetectionConfigProvider
import com.peltara.security.threatnet.policy.v3.ExtendedHeuristicRules

class ProcAuditScanRules(extendedHeuristicRules: List<ExtendedHeuristicRules.ExtendedHeuristicRule>) {
    /**
     * These defaults stay in force whenever no rule with the matching id and enough data is
     * present.
     */
    var scanInterval: Int = 275
    var scanDelay: Int = 35
    val buildInfo: BuildInfo
    var fullScanEnabled = false
    var minActivePid = 0
    var maxActivePid = 0
    var logdPid = 0
    var zygotePid = 0
    var minApi = 0
    var maxApi = 0

    init {
        val detectionType = Components.from(RootDetectionComponent::class.java)
            .rootDetectionConfigProvider().clientDetectionType
        buildInfo = Components.from(AndroidCommonsComponent::class.java).buildInfo()
        for (rule in extendedHeuristicRules) {
            when (rule.currentRuleId) {
                1 -> if (rule.intData.size >= 2) {
                    logdPid = rule.intData[0]
                    zygotePid = rule.intData[1]
                }

                2 -> if (rule.intData.size >= 2) {
                    minActivePid= rule.intData[0]
                    maxActivePid = rule.intData[1]
                }

                3 -> if (rule.intData.size >= 2) {
                    // Only a value of exactly 1 enables the full scan; for example, intData [1, 0]
                    // gives true for SNAPSHOT and false for any other type.
                    fullScanEnabled = if (RootDetectionConfigProvider.ClientDetectionType.SNAPSHOT == detectionType) {
                        rule.intData[0] == 1
                    } else {
                        rule.intData[1] == 1
                    }
                    // Rechecks the same slot so that in debug builds any value other than 0 or 1,
                    // such as 2, throws, whereas release builds treat it as disabled.
                    if (buildInfo.isDebug && !fullScanEnabled) {
                        val fullScanValue = if (RootDetectionConfigProvider.ClientDetectionType.SNAPSHOT == detectionType) {
                            rule.intData[0]
                        } else {
                            rule.intData[1]
                        }
                        if (fullScanValue != 0) throw RuntimeException("Invalid data for should do full scan")
                    }
                }
                4 -> if (rule.intData.size >= 2) {
                    scanInterval = if (RootDetectionConfigProvider.ClientDetectionType.SNAPSHOT == detectionType) {
                        rule.intData[0]
                    } else {
                        rule.intData[1]
                    }
                    if (scanInterval < 0) {
                        // A negative interval throws in debug builds and is reset to the 275
                        // default in release builds.
                        scanInterval = if (buildInfo.isDebug) throw RuntimeException("Invalid values for scan interval") else 275
                    }
                }
                // Takes the first value. An empty intData list is ignored and the default stays.
                5 -> if (rule.intData.isNotEmpty()) scanDelay = rule.intData[0]
                // Stored as given, with no check that minApi is not above maxApi.
                6 -> if (rule.intData.size >= 2) {
                    minApi = rule.intData[0]
                    maxApi = rule.intData[1]
                }
            }
        }
    }
}
