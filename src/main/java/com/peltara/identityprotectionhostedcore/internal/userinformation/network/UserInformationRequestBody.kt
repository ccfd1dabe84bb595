package com.peltara.identityprotectionhostedcore.internal.userinformation.network

import com.google.gson.annotations.SerializedName

/**
 * Body of the PATCH request; the filled list selects add, update or delete.
 */
internal data class UserInformationRequestBody(
    @SerializedName("addData") val addData: List<UserInformationRequestEntry>? = null,
    @SerializedName("updateData") val updateData: List<UserInformationRequestEntry>? = null,
    @SerializedName("deleteData") val deleteData: List<UserInformationRequestEntry>? = null
)
