package com.peltara.vpncore

/**
 * States are published to the listeners of [VpnStateListenerManagerFactory].
 */
class VpnStatePublisherFactory {
    companion object {
        fun getInstance(): VpnStatePublisher = VpnStateListenerManagerFactory.getInstance()
    }
}
