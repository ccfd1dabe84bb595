package com.peltara.identityprotectionhostedcore.internal.userinformation.network

import com.google.gson.annotations.SerializedName

/**
 * Answer to a GET.
 *
 * @property expiryTime minutes for which the cached profile stays valid
 */
internal data class UserInformationFetchResponse(
    @SerializedName("data") val data: List<UserInformationDataResponse>? = null,
    @SerializedName("expiryTime") val expiryTime: Long? = null
)
