package com.peltara.identityprotectionhostedcore.internal.breach

import com.google.gson.annotations.SerializedName
import com.peltara.identityprotectionhostedcore.userinformation.UserInformationType

/**
 * A user asset found in a breach.
 */
data class UserInfoData(
    @SerializedName("value")
    val value: String? = null,
    @SerializedName("userInfoType")
    val userInfoType: UserInformationType? = null
)
