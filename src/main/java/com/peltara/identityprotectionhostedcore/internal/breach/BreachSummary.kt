/*
 * Carries a breach guid and two nullable dates, which toSummaries joins into one detail timestamp.
 */
package com.peltara.identityprotectionhostedcore.internal.breach

data class BreachSummary(
    val guid: String,
    val _breachMetadataCreationDate: String?,
    val _breachAlertDate: String?,

)
