package com.peltara.identityprotectionhostedcore.internal.breach

import com.google.gson.annotations.SerializedName

/**
 * Answer to a breach_guids query.
 *
 * @property syncTime minutes for which the details stay valid
 */
internal data class BreachDetailResponse(
    @SerializedName("breaches")
    val breaches: List<BreachInfoResponse>? = null,
    @SerializedName("syncTime")
    val syncTime: Long? = null
)
