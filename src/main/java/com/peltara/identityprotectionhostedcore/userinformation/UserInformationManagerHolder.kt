package com.peltara.identityprotectionhostedcore.userinformation

/**
 * Keeps the one manager shared by every [UserInformationManagerFactory].
 */
internal object UserInformationManagerHolder {
    @Volatile
    var userInformationManager: UserInformationManager? = null
}
