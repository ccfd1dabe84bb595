/*
 * Threat record for harmful web content that adds page state, URL and a reason string to the
 * shared ThreatData fields and maps that reason to a Classification.
 */
package com.peltara.threatcore.model

import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason
import com.peltara.change.events.threat.Classification
import com.peltara.threatcore.IThreatData
import java.util.Date

class WebContentThreatData(
    uri: String,
    detectedAt: Date,
    isUserIgnored: Boolean,
    closedAt: Date,
    guid: String,
    localGuid: String,
    actionType: Int,
    detectionScope: Int,
    severity: String,
    val state: String,
    val url: String,
    val reason: String
) : ThreatData(
    uri,
    detectedAt,
    isUserIgnored,
    closedAt,
    guid,
    localGuid,
    actionType,
    detectionScope,
    severity
) {
    /**
     * Computed on each read, and valueOf throws IllegalArgumentException when reason is not
     * exactly the name of a URLReportingReason constant, e.g. lowercase "phishing".
     */
    val classification: Classification
        get() {
        val reportingReason = URLReportingReason.valueOf(reason)
        // Only these four reasons have their own mapping; any other valid reason becomes UNKNOWN.
        return when (reportingReason) {
            URLReportingReason.PHISHING -> Classification.PHISHING_CONTENT
            URLReportingReason.MALICIOUS -> Classification.MALICIOUS_CONTENT
            URLReportingReason.BLACKLISTED -> Classification.BLACKLISTED_CONTENT
            URLReportingReason.OBJECTIONABLE_CONTENT -> Classification.OFFENSIVE_CONTENT
            else -> Classification.UNKNOWN
        }
    }

    /**
     * CustomizedThreatMessageLoader relies on this WEB_CONTENT category to choose its cast to this
     * class.
     */
    override fun getThreatCategory(): IThreatData.DBThreatCategory = IThreatData.DBThreatCategory.WEB_CONTENT
}
