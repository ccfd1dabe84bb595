package com.peltara.vpncore

/**
 * Up time of the VPN for safe-browsing usage reports.
 */
interface VpnStats {
    val totalVpnUpTime: Long
    fun resetSafeBrowsingVpnStats()
    fun onVpnStarted()
    fun onVpnStopped()
}
