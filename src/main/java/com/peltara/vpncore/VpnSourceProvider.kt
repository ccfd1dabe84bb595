package com.peltara.vpncore

/**
 * The features that currently need the VPN.
 */
interface VpnSourceProvider {
    fun hasActiveVpnSource(): Boolean
    fun containsVpnSource(vpnSource: VpnSource): Boolean
    fun add(vpnSource: VpnSource)
    fun remove(vpnSource: VpnSource)

    enum class VpnSource { SAFE_BROWSING, QUARANTINE }
}
