package com.peltara.identityprotectionhostedcore.internal.userinformation.network

import com.google.gson.annotations.SerializedName
import com.peltara.identityprotectionhostedcore.userinformation.model.UpdatedUserInformationData

/**
 * Answer to a PATCH.
 *
 * @property expiryTime minutes for which the cached profile stays valid
 */
internal data class UpdateUserInformationResponse(
    @SerializedName("updatedItems") val updatedUserInformationData: List<UpdatedUserInformationData>? = null,
    @SerializedName("expiryTime") val expiryTime: Long? = null
)
