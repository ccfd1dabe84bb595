package com.peltara.vpncore

class OtherLookoutVpnListenerManagerFactory {
    companion object {
        private val instance = OtherLookoutVpnListenerManager()

        fun getInstance(): OtherLookoutVpnListenerManager = instance
    }
}
