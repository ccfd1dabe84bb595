package com.peltara.identityprotectionhostedcore.internal.userinformation.network

import com.google.gson.annotations.SerializedName
import com.peltara.identityprotectionhostedcore.internal.AssociatedInformation
import com.peltara.identityprotectionhostedcore.userinformation.UserInformationType

/**
 * One entry of an add, update or delete request; fields left null are not sent.
 */
internal data class UserInformationRequestEntry(
    @SerializedName("value") val value: String? = null,
    @SerializedName("userInfoType") val type: UserInformationType? = null,
    @SerializedName("label") val label: String? = null,
    @SerializedName("guid") val guid: String? = null,
    @SerializedName("associatedInfos") val associateInformation: List<AssociatedInformation>? = null
)
