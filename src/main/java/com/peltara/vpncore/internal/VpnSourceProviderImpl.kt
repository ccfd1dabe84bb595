/*
 * Tracks which VPN sources are active as a set guarded by the instance lock. Duplicates collapse,
 * so adding a source twice and removing it once leaves it inactive; the VPN counts as active while
 * any source remains.
 */
package com.peltara.vpncore.internal

import com.peltara.vpncore.VpnSourceProvider
import java.util.HashSet

class VpnSourceProviderImpl : VpnSourceProvider {

    private val vpnSources: MutableSet<VpnSourceProvider.VpnSource> = HashSet()

    @Synchronized
    override fun hasActiveVpnSource(): Boolean {
        return !vpnSources.isEmpty()
    }

    @Synchronized
    override fun containsVpnSource(vpnSource: VpnSourceProvider.VpnSource): Boolean {
        return vpnSources.contains(vpnSource)
    }

    @Synchronized
    override fun add(vpnSource: VpnSourceProvider.VpnSource) {
        vpnSources.add(vpnSource)
    }

    @Synchronized
    override fun remove(vpnSource: VpnSourceProvider.VpnSource) {
        vpnSources.remove(vpnSource)
    }
}
