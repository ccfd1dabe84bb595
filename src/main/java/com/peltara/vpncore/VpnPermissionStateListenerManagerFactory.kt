package com.peltara.vpncore

class VpnPermissionStateListenerManagerFactory {
    companion object {
        private val instance = VpnPermissionStateListenerManager()

        fun getInstance(): VpnPermissionStateListenerManager = instance
    }
}
