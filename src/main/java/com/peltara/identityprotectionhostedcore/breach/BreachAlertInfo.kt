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
     * The alertInfo argument is not read, so userInfo always holds a null value and
     * matchConfidence stays 0.
     */
    constructor(alertInfo: AlertInfo): this(userInfo = UserInformationData(value = null))
}
