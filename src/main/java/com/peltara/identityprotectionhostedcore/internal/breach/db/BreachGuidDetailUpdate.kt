/*
 * Carries the new viewed flag, version and detail timestamp for one breach, keyed by guid.
 */
package com.peltara.identityprotectionhostedcore.internal.breach.db

internal data class BreachGuidDetailUpdate(
    @JvmField
    val breachGuid: String,
    @JvmField
    val isViewed: Boolean,
    @JvmField
    val breachVersion: Long,
    @JvmField
    val breachDetailTimestamp: String,
)
