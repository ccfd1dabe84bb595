package com.peltara.identityprotectionhostedcore.internal.breach.db

/**
 * Same fields as BreachGuidDetails but with no defaults, so every value must be passed.
 */
internal data class BreachGuidDetailUpdate(
    val breachGuid: String,
    val isViewed: Boolean,
    val breachVersion: Long,
    val breachDetailTimestamp: String,
)
