package com.peltara.identityprotectionhostedcore.internal.breach

/**
 * API client representation of Alert Info Data Table
 */
data class AlertInfo(
    val userInfoData: UserInfoData? = null,
    val strength: Int = 0
)
