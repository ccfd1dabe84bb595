/*
 * Gson-mapped pair of a whole UserInformation under "userInfo" and an optional "updatedItems"
 * list, which may be null.
 */
package com.peltara.identityprotectionhostedcore.userinformation.model

import com.google.gson.annotations.SerializedName

data class UpdatedUserInformation(
    @SerializedName("userInfo") val userInformation: UserInformation,
    @SerializedName("updatedItems") val updatedUserInformationData: List<UpdatedUserInformationData>? = null
)
