package com.peltara.identityprotectionhostedcore.internal

import com.google.gson.annotations.SerializedName

/**
 * API client representation of Associated Type Data Table
 *
 * @property information value of the asset or data point that is associated
 * @property associatedInformationType the enum of information type
 *
 */
data class AssociatedInformation(
    @SerializedName("value")
    val information: String,
    @SerializedName("type")
    val associatedInformationType: AssociatedInformationType?
)
