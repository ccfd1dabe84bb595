package com.peltara.vpncore

import android.content.SharedPreferences
import com.peltara.vpncore.internal.VpnPermissionStateDaoImpl

/**
 * One DAO per process, over the preferences of the first call; permission states are published
 * to the listeners of [VpnPermissionStateListenerManagerFactory].
 */
class VpnPermissionStateDaoFactory {
    companion object {
        private var instance: VpnPermissionStateDao? = null

        @Synchronized
        fun getInstance(preferences: SharedPreferences): VpnPermissionStateDao =
            instance ?: VpnPermissionStateDaoImpl(
                preferences,
                VpnPermissionStateListenerManagerFactory.getInstance()
            ).also { instance = it }
    }
}
