/*
 * Gson-mapped single item of user information: its value, an optional type, label and guid, and
 * optional associated information. It can also be made from a network UserInformationDataResponse.
 */
package com.peltara.identityprotectionhostedcore.userinformation.model

import com.google.gson.annotations.SerializedName
import com.peltara.identityprotectionhostedcore.internal.AssociatedInformation
import com.peltara.identityprotectionhostedcore.internal.userinformation.network.UserInformationDataResponse
import com.peltara.identityprotectionhostedcore.userinformation.UserInformationType

open class UserInformationData internal constructor(
    @SerializedName("value") val value: String,
    @SerializedName("userInfoType") val userInfoType: UserInformationType?,
    @SerializedName("label") val label: String? = null,
    @SerializedName("guid") val guid: String? = null,
    @SerializedName("associatedInfos") val associatedInformation: List<AssociatedInformation>? = null
) {

    /**
     * Copies the response field by field, with the response's information becoming value.
     */
    internal constructor(userInformationDataResponse: UserInformationDataResponse) : this(
        userInformationDataResponse.information,
        userInformationDataResponse.userInfoType,
        userInformationDataResponse.label,
        userInformationDataResponse.guid,
        userInformationDataResponse.associatedInformation
    )
}
