package com.peltara.identityprotectionhostedcore.breach

import com.peltara.identityprotectionhostedcore.internal.breach.AlertInfo
import com.peltara.identityprotectionhostedcore.userinformation.model.UserInformationData

/**
 * Details about a breached user asset.
 */
class BreachAlertInfo(
    /**
     * User information data for the asset.
     */
    val userInfo: UserInformationData
) {
    /**
     * Match confidence for the asset; always 0 here.
     */
    val matchConfidence: Int = 0

    /**
     * Takes the breached asset of the alert; an alert without one gives an empty value.
     */
    constructor(alertInfo: AlertInfo): this(userInfo = UserInformationData(
        value = alertInfo.userInfoData?.value ?: "", userInfoType = alertInfo.userInfoData?.userInfoType))
}
