package com.peltara.vpncore

import com.peltara.vpncore.internal.VpnStateDaoImpl

class VpnStateDaoFactory {
    companion object {
        private val shared: VpnStateDao by lazy { VpnStateDaoImpl() }

        fun getInstance(): VpnStateDao = shared
    }
}
