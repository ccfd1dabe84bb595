package com.peltara.identityprotectionhostedcore.internal.breach

import com.peltara.identityprotectionhostedcore.internal.breach.db.BreachGuidDetails

/**
 * Null dates become empty strings, so every timestamp contains '#'. An alert date "x" with no
 * metadata date gives "x#".
 */
fun List<BreachSummary>.toSummaries(): ArrayList<BreachGuidDetails> {
    val summaries = ArrayList<BreachGuidDetails>(size)
    for (item in this) {
        val guid = item.guid
        val alert = item._breachAlertDate ?: ""
        val metadata = item._breachMetadataCreationDate ?: ""
        // The detail timestamp joins both dates so that a change in either one is detected
        summaries.add(
            BreachGuidDetails(
                breachGuid = guid,
                breachDetailTimestamp = "$alert#$metadata"
            )
        )
    }
    return summaries
}
