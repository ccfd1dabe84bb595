/*
 * Keeps the current VPN state in memory, starting at Stopped, and publishes each change.
 */
package com.peltara.vpncore.internal

import com.peltara.commonclient.application.ApplicationScope
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import com.peltara.vpncore.VpnState
import com.peltara.vpncore.VpnStatePublisher
import com.peltara.vpncore.VpnStateDao
import com.peltara.vpncore.VpnStatePublisherFactory

@ApplicationScope
class VpnStateDaoImpl(
    private val vpnStatePublisher: VpnStatePublisher =
        VpnStatePublisherFactory.getInstance()
) : VpnStateDao {

    /**
     * Volatile so getVpnState, which takes no lock, sees the latest write.
     */
    @JvmField
    @Volatile
    var vpnState: VpnState = VpnState.Stopped

    /**
     * Publishing happens inside the lock, so concurrent changes are published in the order they
     * were stored, and setting the current state again publishes nothing.
     */
    @Synchronized
    fun setVpnState(newState: VpnState) {
        if (newState != vpnState) {
            logger.debug("[vpn-service] setting VPN state to {}", newState.name)
            vpnState = newState
            vpnStatePublisher.publish(newState)
        }
    }

    override fun getVpnState(): VpnState = vpnState

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(VpnStateDaoImpl::class.java)
    }
}
