/*
 * For each threat, finds the first classification that the ThreatFilter deems worth warning about,
 * then looks up a custom title and body for it in the device config.
 * getFirstWarnableClassification switches on the threat's category and casts to the matching model
 * class. It reads either that class's list of classifications or its single classification, which
 * it wraps in a one-element list so every case uses the same filter call. loadThreatDetails then
 * uses the result's enum name as the config key and writes any message found onto the threat
 * itself.
 */
package com.peltara.threatcore.util

import com.peltara.change.events.threat.Classification
import com.peltara.deviceconfig.model.CustomThreatMessageDeviceConfig
import com.peltara.threatcore.IThreatData
import com.peltara.threatcore.filter.ThreatFilter
import com.peltara.threatcore.model.BlacklistedAppThreatData
import com.peltara.threatcore.model.ConfigThreatData
import com.peltara.threatcore.model.NetworkMonitorThreatData
import com.peltara.threatcore.model.NetworkThreatData
import com.peltara.threatcore.model.OpenThreatData
import com.peltara.threatcore.model.OsThreatData
import com.peltara.threatcore.model.ResolvedThreatData
import com.peltara.threatcore.model.SideloadedAppThreatData
import com.peltara.threatcore.model.ThreatData
import com.peltara.threatcore.model.WebContentThreatData

/***
 * Wraps the threat details + threat filter.
 */
class CustomizedThreatMessageLoader(
    private val threatFilter: ThreatFilter = ThreatFilter(),
    private val customizedThreatMessageDeviceConfig: CustomThreatMessageDeviceConfig = CustomThreatMessageDeviceConfig()
) {
    /**
     * Relies on each category being paired with its concrete class; a threat reporting one
     * category but built as another class throws ClassCastException. This when has no else branch,
     * so a new category needs its own branch here.
     */
    fun getFirstWarnableClassification(threatData: IThreatData): Classification {
        return when (threatData.threatCategory) {
            IThreatData.DBThreatCategory.OPEN_SECURITY_DB -> {
                val openThreatData = threatData as OpenThreatData
                threatFilter.getFirstWarnableClassification(openThreatData.classifications)
            }
            IThreatData.DBThreatCategory.RESOLVED_SECURITY_DB -> { // closed
                val resolvedThreatData = threatData as ResolvedThreatData
                threatFilter.getFirstWarnableClassification(resolvedThreatData.classifications)
            }
            // Single-classification categories such as this one are wrapped in a list so the
            // filter sees the same shape as the multi-classification ones.
            IThreatData.DBThreatCategory.BLACKLISTED_APP -> {
                val blackListedAppThreatData = threatData as BlacklistedAppThreatData
                threatFilter.getFirstWarnableClassification(
                    listOf(
                        blackListedAppThreatData.classification
                    )
                )
            }
            IThreatData.DBThreatCategory.CONFIG -> {
                val configThreatData = threatData as ConfigThreatData
                threatFilter.getFirstWarnableClassification(listOf(configThreatData.classification))
            }
            IThreatData.DBThreatCategory.NETWORK -> {
                val networkThreatData = threatData as NetworkThreatData
                threatFilter.getFirstWarnableClassification(networkThreatData.classifications)
            }
            IThreatData.DBThreatCategory.NETWORK_MONITOR -> {
                val networkMonitorThreatData = threatData as NetworkMonitorThreatData
                threatFilter.getFirstWarnableClassification(networkMonitorThreatData.classifications)
            }
            IThreatData.DBThreatCategory.OS -> {
                val osThreatData = threatData as OsThreatData
                threatFilter.getFirstWarnableClassification(listOf(osThreatData.classification))
            }
            IThreatData.DBThreatCategory.SIDELOADED_APP -> {
                val sideloadedAppThreadData = threatData as SideloadedAppThreatData
                threatFilter.getFirstWarnableClassification(listOf(sideloadedAppThreadData.classification))
            }
            IThreatData.DBThreatCategory.WEB_CONTENT -> {
                val webContentThreatData = threatData as WebContentThreatData
                // Reading classification can throw here when the stored reason is not a
                // URLReportingReason name.
                threatFilter.getFirstWarnableClassification(listOf(webContentThreatData.classification))
            }
        }
    }
    /**
     * Invoke the customized message loader to load custom message stored in the device config
     *
     * @param threats the threats details
     */
    fun loadThreatDetails(threats: List<IThreatData>) {
        // Each threat is handled on its own, and an empty list changes nothing.
        threats.forEach {
            val firstWarnableClassification = getFirstWarnableClassification(it)
            // The key is the enum constant name, e.g. PHISHING_CONTENT for a web threat whose
            // reason is PHISHING.
            val classificationInfo = customizedThreatMessageDeviceConfig.getClassificationMessage(
                firstWarnableClassification.name
            )
            // Every item must be a ThreatData subclass, otherwise this cast throws.
            val threatData = it as ThreatData
            // Only a single customized message is shown to users
            if (classificationInfo != null) {
                // Reached only when the config has an entry; otherwise any title and body already
                // on the threat are left untouched.
                threatData.customizedMessageTitle = classificationInfo.title
                threatData.customizedMessageBody = classificationInfo.body
            }
        }
    }
}
