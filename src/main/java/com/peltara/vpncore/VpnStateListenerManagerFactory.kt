package com.peltara.vpncore

class VpnStateListenerManagerFactory {
    companion object {
        private val instance = VpnStateListenerManager()

        fun getInstance(): VpnStateListenerManager = instance
    }
}
