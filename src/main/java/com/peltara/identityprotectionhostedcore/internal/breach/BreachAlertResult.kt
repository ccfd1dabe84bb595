/*
 * Gson model of the breach list response, holding nullable breach summaries and a time-to-live in
 * minutes.
 */
package com.peltara.identityprotectionhostedcore.internal.breach

import com.google.gson.annotations.SerializedName

internal data class BreachAlertResult(

	@SerializedName("breachSummary")
	val _breachSummary: List<BreachSummary>? = emptyList(),

	@SerializedName("ttlMins")
	val _ttlMins: Long? = 0L
)
