package com.peltara.vpncore

import com.peltara.vpncore.internal.DeviceVpnNetworksPublisherImpl

class DeviceVpnNetworksPublisherFactory {
    companion object {
        private val shared: DeviceVpnNetworksPublisher by lazy { DeviceVpnNetworksPublisherImpl() }

        fun getInstance(): DeviceVpnNetworksPublisher = shared
    }
}
