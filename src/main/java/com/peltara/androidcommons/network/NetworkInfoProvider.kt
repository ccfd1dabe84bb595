package com.peltara.androidcommons.network

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/**
 * Connectivity, VPN and DNS facts of the device's networks.
 */
interface NetworkInfoProvider {
    val allIpv4LinkAddresses: List<LinkAddress>
    val allIpv6LinkAddresses: List<LinkAddress>
    val underlyingNetworkIpv4Address: Inet4Address?
    val underlyingNetworkIpv6Address: Inet6Address?
    val ipv4Addresses: List<Inet4Address>
    val ipv6Addresses: List<Inet6Address>
    val dnsServers: List<InetAddress>
    val dnsServerNames: List<String>
    val allVpnNetworks: List<InetAddress>
    val isActiveNetworkTypeVpn: Boolean
    val isNetworkConnected: Boolean
    val privateDnsMode: PrivateDnsMode
    val networkCallback: ConnectivityManager.NetworkCallback
    val activeNetworkLinkProperties: LinkProperties?
    val privateDnsServerName: String
    val isConnectedToLookoutVpn: Boolean

    fun getProxyInfoHost(linkProperties: LinkProperties?): String?
    fun hasProxy(): Boolean
    fun isNetworkTypeVpn(network: Network?): Boolean
    fun getActiveNetworkType(): Int?
    fun matchesUnderlyingNetwork(vpnLinkProperties: LinkProperties?): Boolean

    /** Whether the private DNS mode is read at all. */
    enum class PrivateDnsHandling { ON, OFF }

    enum class PrivateDnsMode { OFF, OPPORTUNISTIC, STRICT }
}
