/*
 * Gson-mapped entry that names one changed item by its UserInformationType and, optionally, its
 * guid, which stays null when not supplied.
 */
package com.peltara.identityprotectionhostedcore.userinformation.model

import com.google.gson.annotations.SerializedName
import com.peltara.identityprotectionhostedcore.userinformation.UserInformationType

data class UpdatedUserInformationData(
    @SerializedName("userInfoType") val userInformationType: UserInformationType,
    @SerializedName("guid") val userInformationGuid: String? = null
)
