package com.peltara.vpncore

import com.peltara.vpncore.internal.VpnSourceProviderImpl

class VpnSourceProviderFactory {
    companion object {
        private val shared: VpnSourceProvider by lazy { VpnSourceProviderImpl() }

        fun getInstance(): VpnSourceProvider = shared
    }
}
