/*
 * Gson model for one user information entry in a server response. Each @SerializedName names the
 * JSON key that a property is read from, and label and associated_information may be absent.
 */
package com.peltara.identityprotectionhostedcore.internal.userinformation.network

import com.google.gson.annotations.SerializedName
import com.peltara.identityprotectionhostedcore.internal.AssociatedInformation
import com.peltara.identityprotectionhostedcore.userinformation.UserInformationType

internal data class UserInformationDataResponse(
    @SerializedName("information") val information: String,
    @SerializedName("label") val label: String? = null,
    @SerializedName("guid") val guid: String,
    @SerializedName("user_information_type") val userInfoType: UserInformationType?,
    @SerializedName("associated_information") val associatedInformation: List<AssociatedInformation>? = null,
    @SerializedName("creation_time") val creationTime: Long
)
