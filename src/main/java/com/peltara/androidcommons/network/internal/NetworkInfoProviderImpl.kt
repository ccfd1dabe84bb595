/*
 * Reports addresses, DNS settings, VPN state, proxy state and connection state of the device's
 * networks by querying Android's ConnectivityManager, falling back to older APIs on earlier
 * platform levels. On construction the class registers, at most once per process, a callback for
 * networks with the internet capability; the callback keeps a companion-level map from each such
 * Network to whether it has the VPN transport. That map is shared by every instance and feeds the
 * underlying-address, VPN-subnet and pre-Marshmallow active-network queries, so those return
 * empty, null or false until the callback has reported networks. Other queries read the active
 * network, all networks, or NetworkCapabilitiesUtils directly.
 */
package com.peltara.androidcommons.network.internal

import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.system.OsConstants.RT_SCOPE_UNIVERSE

import com.peltara.androidcommons.network.NetworkInfoProvider
import com.peltara.androidcommons.network.NetworkInfoProvider.PrivateDnsHandling
import com.peltara.androidcommons.network.NetworkInfoProvider.PrivateDnsMode
import com.peltara.androidcommons.util.AndroidVersionUtils
import com.peltara.androidcommons.util.NetworkCapabilitiesUtils
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory

import java.lang.reflect.Method
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

import org.apache.commons.lang3.StringUtils

/**
 * Dependencies are passed in so the platform level, connectivity lookups and capability checks can
 * be supplied separately; the secondary constructor builds them from a Context.
 */
internal open class NetworkInfoProviderImpl(
    private val androidVersionUtils: AndroidVersionUtils,
    private val connectivityManager: ConnectivityManager,
    private val privateDnsHandling: PrivateDnsHandling,
    private val networkCapabilitiesUtils: NetworkCapabilitiesUtils,
) : NetworkInfoProvider {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Builds the default dependencies from a Context; the cast throws if the connectivity service
     * lookup returns null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context,
        privateDnsHandling: PrivateDnsHandling,
    ) : this(
        AndroidVersionUtils(),
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager,
        privateDnsHandling,
        NetworkCapabilitiesUtils(context),
    )

    /**
     * Runs after the logger and the constructor properties are set, because Kotlin runs
     * initializers and init blocks in declaration order; registration is skipped if any instance
     * already registered, since the flag lives in the companion.
     */
    init {
        registerNetworkCallback()
    }

    /**
     * Takes every address of every tracked network with no scope filter, so link-local IPv4
     * addresses are included; an empty tracked map gives an empty list.
     */
    override val allIpv4LinkAddresses: List<LinkAddress>
        get() = collectLinkAddresses(networkMapWithVPNFlag)
            .filter {
                it.address is Inet4Address
            }

    /**
     * Same source as the IPv4 list; link-local IPv6 addresses such as fe80:: ones are kept because
     * scope is not checked.
     */
    override val allIpv6LinkAddresses: List<LinkAddress>
        get() = collectLinkAddresses(networkMapWithVPNFlag)
            .filter {
                it.address is Inet6Address
            }

    /**
     * Returns the link addresses of the given networks.
     *
     * @param map The networks to collect link addresses of.
     * @return A list of [LinkAddress] objects.
     */
    private fun collectLinkAddresses(map: ConcurrentHashMap<Network, Boolean>): List<LinkAddress> =
        map.map { (key, _) ->
            val linkProperties: LinkProperties? = connectivityManager.getLinkProperties(key)
            // A network whose link properties are unavailable contributes nothing instead of
            // failing; null entries in an address list are dropped by the flatMap below.
            linkProperties?.linkAddresses?.toList() ?: emptyList()
        }.flatMap { it.filterNotNull() }

    /**
     * @return The underlying network's IPv4 address, if available.
     */
    @get:TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override val underlyingNetworkIpv4Address: Inet4Address?
        get() {
            // The tracked map is only used from Lollipop on, so older platforms return null before
            // touching it.
            if (!androidVersionUtils.isVersionAndAbove(Build.VERSION_CODES.LOLLIPOP)) return null

            var ipv4Address: Inet4Address? = null
            // Every IPv4 default-route address of every Wi-Fi or cellular tracked network
            // overwrites the variable, so the result is the last one visited in the map's
            // iteration order, which ConcurrentHashMap does not tie to insertion order.
            networkMapWithVPNFlag.keys.forEach { network ->
                getDefaultRouteAddresses(network).filterIsInstance<Inet4Address>()
                    .forEach { inet4Address ->
                        ipv4Address = inet4Address
                    }
            }
            return ipv4Address
        }

    /**
     * @return The underlying network's IPv6 address, if available.
     */
    @get:TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override val underlyingNetworkIpv6Address: Inet6Address?
        get() {
            if (!androidVersionUtils.isVersionAndAbove(Build.VERSION_CODES.LOLLIPOP)) return null

            // Held as InetAddress and narrowed with a safe cast on return; only Inet6Address
            // values are ever assigned, so the result is the last visited IPv6 default-route
            // address, or null when none was found.
            var ipv6Address: InetAddress? = null
            networkMapWithVPNFlag.keys.forEach { network ->
                getDefaultRouteAddresses(network).forEach networkItem@{ route ->
                    if (route is Inet6Address) {
                        ipv6Address = route
                    }
                }
            }
            return ipv6Address as? Inet6Address
        }

    /**
     * Returns the associated network interface's IPv4 addresses.
     */
    override val ipv4Addresses: List<Inet4Address>
        get() {
            val ipAddresses = arrayListOf<Inet4Address>()
            val linkProps = activeNetworkLinkProperties

            // Only global-scope (RT_SCOPE_UNIVERSE) addresses of the active network are kept, so
            // link-local and host-scoped entries are skipped; below Lollipop or with no active
            // network the list stays empty.
            if (androidVersionUtils.isVersionAndAbove(Build.VERSION_CODES.LOLLIPOP) && linkProps != null) {
                linkProps.linkAddresses.forEach {
                    if ((
                            it.scope == RT_SCOPE_UNIVERSE &&
                                it.address is Inet4Address
                        )
                    ) {
                        ipAddresses.add(it.address as Inet4Address)
                    }
                }
            }
            // An empty result is only logged at debug level; callers still get the empty list,
            // never null.
            if (ipAddresses.isEmpty()) {
                logger.debug("NetworkInfoProvider : IPV4 addresses are empty")
            }

            return ipAddresses
        }

    /**
     * Returns the associated network interface's IPv6 addresses.
     */
    override val ipv6Addresses: List<Inet6Address>
        get() {
            val ipAddresses = arrayListOf<Inet6Address>()
            val linkProps = activeNetworkLinkProperties
            // Mirrors the IPv4 getter: global-scope IPv6 addresses of the active network only, so
            // fe80:: link-local addresses are excluded while every global address is kept.
            if (androidVersionUtils.isVersionAndAbove(Build.VERSION_CODES.LOLLIPOP) && linkProps != null) {
                linkProps.linkAddresses.forEach {
                    if ((
                            it.scope == RT_SCOPE_UNIVERSE &&
                                it.address is Inet6Address
                        )
                    ) {
                        ipAddresses.add(it.address as Inet6Address)
                    }
                }
            }
            if (ipAddresses.isEmpty()) {
                logger.debug("NetworkInfoProvider : IPV6 addresses are empty")
            }

            return ipAddresses
        }

    /**
     * Null link properties, for example with no active network, map to an empty list rather than
     * null.
     */
    override val dnsServers: List<InetAddress>
        get() = activeNetworkLinkProperties?.dnsServers ?: emptyList()

    /**
     * Returns the host addresses of the DNS servers, skipping loopback addresses.
     * Below Lollipop the DNS servers are read from the system properties.
     */
    override val dnsServerNames: List<String>
        get() {
            val serverNames = arrayListOf<String>()
            if (androidVersionUtils.isVersionAndAbove(Build.VERSION_CODES.LOLLIPOP)) {
                dnsServers.forEach { address ->
                    if (address.isLoopbackAddress) {
                        // Returning to the forEach label acts as continue, moving to the next
                        // address rather than leaving the getter.
                        return@forEach
                    }
                    serverNames.add(address.hostAddress)
                }
            } else {
                try {
                    // Older platforms expose the resolvers only through the hidden
                    // SystemProperties class, reached by reflection; its static get(String) is
                    // invoked with a null receiver.
                    val systemProperties = Class.forName("android.os.SystemProperties")
                    val getMethod: Method = systemProperties.getMethod("get", String::class.java)
                    // Up to four keys are read in order and empty values are skipped, so the list
                    // holds between zero and four entries.
                    for (key in arrayOf("net.dns1", "net.dns2", "net.dns3", "net.dns4")) {
                        val value = getMethod.invoke(null, key) as String
                        if (!StringUtils.isEmpty(value)) {
                            serverNames.add(value)
                        }
                    }
                } catch (e: NoSuchMethodException) {
                    // Only NoSuchMethodException and SecurityException are caught; other
                    // reflective failures such as ClassNotFoundException reach the caller, while
                    // after a caught failure any names already collected are still returned.
                    logger.warn("Could not fetch DNS server information.")
                } catch (e: SecurityException) {
                    logger.warn("Could not fetch DNS server information.")
                }
            }
            return serverNames
        }

    /**
     * Returns the link addresses of all VPN networks.
     */
    override val allVpnNetworks: List<InetAddress>
        get() {
            val linkAddresses = mutableListOf<InetAddress>()
            if (androidVersionUtils.isVersionAndAbove(Build.VERSION_CODES.LOLLIPOP)) {
                // Unlike the map-based checks, this scans every network the ConnectivityManager
                // knows, so VPNs without the internet capability are included too.
                val vpnNetworks = connectivityManager.allNetworks.mapNotNull { network ->
                    val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                    val isVpn = networkCapabilities
                        ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    // A null capabilities object gives a null flag, which fails the == true test,
                    // so such networks are dropped.
                    if (isVpn == true) {
                        network
                    } else {
                        null
                    }
                }.mapNotNull {
                    // Networks whose link properties are unavailable are dropped here rather than
                    // failing.
                    connectivityManager.getLinkProperties(it)
                }

                // Every link address of every VPN network is returned as a plain InetAddress with
                // the prefix length discarded; below Lollipop the list is empty.
                vpnNetworks.forEach { linkProps ->
                    linkProps.linkAddresses.forEach { address ->
                        linkAddresses += address.address
                    }
                }
            }

            return linkAddresses
        }

    /**
     * Returns true if the active network is a VPN, false otherwise.
     */
    override val isActiveNetworkTypeVpn: Boolean
        get() =
            if (networkCapabilitiesUtils.canUseGetNetworkCapabilities()) {
                // NetworkCapabilitiesUtils decides whether the capabilities API is usable and
                // answers from it when it is; otherwise the deprecated NetworkInfo type is
                // compared with TYPE_VPN, and a missing active network gives false.
                networkCapabilitiesUtils.isActiveNetworkOnVpn()
            } else if (androidVersionUtils.isVersionAndAbove(Build.VERSION_CODES.LOLLIPOP)) {
                connectivityManager.activeNetworkInfo?.type == ConnectivityManager.TYPE_VPN
            } else {
                false
            }

    /**
     * Returns true if the active network is connected, false otherwise
     * or if no active network information is available.
     */
    override val isNetworkConnected: Boolean
        get() {
            // Same fallback order as the VPN check: internet capability through
            // NetworkCapabilitiesUtils, else the deprecated isConnected flag, with no active
            // network meaning false.
            return if (networkCapabilitiesUtils.canUseGetNetworkCapabilities()) {
                networkCapabilitiesUtils.isActiveNetworkInternetCapable()
            } else {
                connectivityManager.activeNetworkInfo?.isConnected ?: false
            }
        }

    /**
     * Returns the private dns mode for active network
     * should return off when PrivateDnsHandling is off
     */
    override val privateDnsMode: PrivateDnsMode
        @TargetApi(Build.VERSION_CODES.P)
        get() {
            // Starts at OFF so any unmet condition (handling disabled, a platform below P, or no
            // active network) leaves OFF.
            var mode = PrivateDnsMode.OFF

            if (privateDnsHandling == PrivateDnsHandling.ON && !androidVersionUtils.isVersionBelow(Build.VERSION_CODES.P)) {
                val linkProps = activeNetworkLinkProperties
                // Inside apply the names isPrivateDnsActive and privateDnsServerName resolve to
                // the LinkProperties members, not to this class's non-null privateDnsServerName,
                // so the null check below tests the platform value.
                linkProps?.apply {
                    val isPrivateDnsActive = isPrivateDnsActive
                    val privateDnsServer = privateDnsServerName
                    if (isPrivateDnsActive) {
                        // Active private DNS with a configured server name is STRICT; active
                        // without one is OPPORTUNISTIC.
                        mode = if (privateDnsServer != null) PrivateDnsMode.STRICT else PrivateDnsMode.OPPORTUNISTIC
                    }
                }
            }

            return mode
        }

    /**
     * Each read of this property builds a new callback object; the one registered is the instance
     * created inside registerNetworkCallback. All four overrides write the shared companion map,
     * so every instance's queries see the updates.
     */
    @get:TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override val networkCallback: NetworkCallback
        get() =
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            object : NetworkCallback() {
                override fun onAvailable(network: Network) {
                    try {
                        logger.debug("NetworkCallback : onAvailable")
                        // A null capabilities lookup records the network as non-VPN; a
                        // SecurityException leaves the network out of the map until a later
                        // capabilities change adds it.
                        networkMapWithVPNFlag[network] =
                            connectivityManager.getNetworkCapabilities(network)
                                ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
                    } catch (e: SecurityException) {
                        logger.warn("Security exception in onAvailable trying to get network capabilities")
                    }
                    super.onAvailable(network)
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities,
                ) {
                    try {
                        // The capabilities arrive with the event, so the flag is refreshed without
                        // another lookup; this also adds networks whose onAvailable lookup failed.
                        networkMapWithVPNFlag[network] =
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    } catch (e: SecurityException) {
                        logger.warn("Security exception in onCapabilitiesChanged trying to get transport")
                    }
                    super.onCapabilitiesChanged(network, networkCapabilities)
                }

                override fun onLost(network: Network) {
                    logger.debug("NetworkCallback : onLost")
                    // Removing the key drops the network from every map-based query, including the
                    // pre-Marshmallow active-network lookup.
                    networkMapWithVPNFlag.remove(network)
                    super.onLost(network)
                }

                override fun onUnavailable() {
                    // Clears all tracked networks, so map-based queries fall back to empty, null
                    // or false.
                    networkMapWithVPNFlag.clear()
                    super.onUnavailable()
                }
            }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Synchronized
    private fun registerNetworkCallback() {
        synchronized(NetworkInfoProviderImpl::class.java) {
        try {
            // Registration happens only when the capabilities API is usable and no instance has
            // registered yet; the flag is set only after the platform call returns, so a
            // SecurityException leaves it false and a later instance retries.
            if (networkCapabilitiesUtils.canUseGetNetworkCapabilities() && !networkCallbackRegistered) {
                val reqBuilder = NetworkRequest.Builder()
                // The request limits callbacks to networks that satisfy the internet capability,
                // which is what fills the tracked map.
                reqBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val networkRequest = reqBuilder.build()
                connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
                networkCallbackRegistered = true
            }
        } catch (e: SecurityException) {
            logger.warn("Security exception trying to register network observer")
        }
        }
    }

    /**
     * Returns true if the given network has the *NET_CAPABILITY_INTERNET* capability
     * (is connected, below Marshmallow).
     * Returns false if the network or its indication is not available.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun isNetworkInternetCapable(network: Network?): Boolean =
        network?.let { curNetwork ->
            try {
                // From Marshmallow the internet capability is read; earlier the deprecated
                // NetworkInfo connected flag stands in. A null capabilities or info object gives
                // null, which the outer elvis turns into false, as it does a null network.
                if (androidVersionUtils.isVersionAndAbove(Build.VERSION_CODES.M)) {
                    connectivityManager.getNetworkCapabilities(curNetwork)?.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET,
                    )
                } else {
                    @Suppress("DEPRECATION")
                    connectivityManager.getNetworkInfo(curNetwork)?.isConnected
                }
            } catch (e: SecurityException) {
                logger.warn("Security Exception in isNetworkConnected")
                false
            }
        } ?: false

    /**
     * Returns the link properties object for the active network.
     * Below Marshmallow, returns the link properties of a known network with a default route;
     * below Lollipop, returns null.
     */
    override val activeNetworkLinkProperties: LinkProperties?
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        get() =
            if (androidVersionUtils.isVersionAndAbove(Build.VERSION_CODES.M)) {
                // From Marshmallow the platform's active network is used directly; a null active
                // network yields null link properties.
                connectivityManager.getLinkProperties(connectivityManager.activeNetwork)
            } else if (androidVersionUtils.isVersionAndAbove(Build.VERSION_CODES.LOLLIPOP)) {
                // Before Marshmallow there is no activeNetwork, so the tracked networks are
                // scanned and the last one in map iteration order whose routes include a default
                // route is taken; an empty map or no default route gives null.
                networkMapWithVPNFlag.map { (key, _) ->
                    connectivityManager.getLinkProperties(key)
                }
                    .filterNotNull().lastOrNull { linkProps ->
                        linkProps.routes.any {
                            it.isDefaultRoute
                        }
                    }
            } else {
                null
            }

    /**
     * Returns the private dns server name property
     * should return "" when it is not available
     */
    override val privateDnsServerName: String
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        get() {
            // Defaults to an empty string so callers never see null; it stays empty below Pie,
            // with no active network, or when the platform reports no server name.
            var dnsServerName = ""

            if (androidVersionUtils.isPieAndAbove()) {
                activeNetworkLinkProperties?.let { linkProps ->
                    dnsServerName = linkProps
                        .privateDnsServerName
                        ?: ""
                }
            }

            return dnsServerName
        }

    /**
     * Check the underlying network connectivity, If there exists VPN as an active network
     *
     * @return if VPN local subnet available returns true, false otherwise
     */
    override val isConnectedToLookoutVpn: Boolean
        get() {
            if (!androidVersionUtils.isVersionAndAbove(Build.VERSION_CODES.LOLLIPOP)) return false

            // Connected Underlying networks addresses
            val underlyingNetAddrs = arrayListOf<InetAddress>()

            // vpn local subnet address
            val vpnAddresses = arrayListOf<InetAddress>()

            // Only internet-capable tracked networks are considered. getDefaultRouteAddresses adds
            // addresses only for Wi-Fi or cellular networks, so VPN networks feed vpnAddresses but
            // not underlyingNetAddrs.
            networkMapWithVPNFlag.keys
                .filter { isNetworkInternetCapable(it) }.forEach {
                    underlyingNetAddrs.addAll(getDefaultRouteAddresses(it))

                    // isNetworkTypeVpn decides per network instead of reading the stored flag, and
                    // every link address of a VPN network is collected regardless of scope.
                    connectivityManager.getLinkProperties(it)?.also { linkProperties ->
                        if (isNetworkTypeVpn(it)) {
                            linkProperties.linkAddresses.forEach { linkAddress ->
                                vpnAddresses.add(linkAddress.address)
                            }
                        }
                    }
                }

            // if vpn local sub-net contains in underlying network return true otherwise false
            return if (vpnAddresses.isNotEmpty()) {
                vpnAddresses.any { underlyingNetAddrs.contains(it) }
            } else {
                false
            }
        }

    /**
     * Returns the host of the link properties' HTTP proxy.
     */
    override fun getProxyInfoHost(linkProperties: LinkProperties?): String? {
        // Null link properties or no HTTP proxy both give null.
        return linkProperties?.httpProxy?.host
    }

    /**
     * Checks for proxy
     * return true if a default proxy is set or the active network has a proxy host. otherwise return false
     */
    override fun hasProxy(): Boolean {
        var hasDefaultProxy = false

        // From Marshmallow the global default proxy is checked first and, if set, answers true
        // without reading the active network; the debug messages are logged whatever the outcome.
        if (androidVersionUtils.isVersionAndAbove(Build.VERSION_CODES.M)) {
            hasDefaultProxy = connectivityManager.defaultProxy != null
            logger.debug("NetworkInfoProvider : Is proxy available in getDefaultProxy")
        }
        if (hasDefaultProxy) {
            return hasDefaultProxy
        }

        val activeNetworkLinkProperties = activeNetworkLinkProperties
        // Otherwise a non-empty proxy host on the active network's link properties means a proxy;
        // no active network leaves false.
        activeNetworkLinkProperties?.let { linkproperties ->
            hasDefaultProxy = !StringUtils.isEmpty(getProxyInfoHost(linkproperties))
            logger.debug("NetworkInfoProvider : Is proxy available in android device")
        }
        return hasDefaultProxy
    }

    /**
     * Checks the provided network is of type VPN
     * return true if the provided network is of type TYPE_VPN. otherwise return false
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun isNetworkTypeVpn(network: Network?): Boolean =
        if (network == null) {
            false
        } else {
            try {
                // Marshmallow and later read the VPN transport from capabilities; earlier
                // platforms compare the deprecated NetworkInfo type with TYPE_VPN. A null
                // capabilities object gives null, which the elvis applied to the whole if
                // expression turns into false.
                if (androidVersionUtils.isVersionAndAbove(Build.VERSION_CODES.M)) {
                    connectivityManager.getNetworkCapabilities(network)?.hasTransport(
                        NetworkCapabilities.TRANSPORT_VPN,
                    )
                } else {
                    @Suppress("DEPRECATION")
                    connectivityManager.getNetworkInfo(network)?.type == ConnectivityManager.TYPE_VPN
                }
            } catch (e: SecurityException) {
                logger.warn("Security Exception in isNetworkTypeVpn")
                false
            }
        } ?: false

    /**
     * Returns default route addresses from network.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun getDefaultRouteAddresses(network: Network?): List<InetAddress> {
        val linkAddresses = arrayListOf<InetAddress>()

        // Addresses are gathered only for internet-capable networks from Lollipop on; otherwise,
        // or when link properties are missing, the list is empty.
        if (androidVersionUtils.isVersionAndAbove(Build.VERSION_CODES.LOLLIPOP) &&
            isNetworkInternetCapable(network)
        ) {
            connectivityManager.getLinkProperties(network)?.let { linkProperties ->
                var isWifiNetwork = false
                var isMobileNetwork = false
                if (network != null) {
                    // Wi-Fi is detected from the transport on Marshmallow and later and from the
                    // deprecated type earlier; a SecurityException counts as not Wi-Fi.
                    isWifiNetwork = try {
                        if (androidVersionUtils.isVersionAndAbove(Build.VERSION_CODES.M)) {
                            connectivityManager.getNetworkCapabilities(network)?.hasTransport(
                                NetworkCapabilities.TRANSPORT_WIFI,
                            ) ?: false
                        } else {
                            @Suppress("DEPRECATION")
                            connectivityManager.getNetworkInfo(network)?.type ==
                                ConnectivityManager.TYPE_WIFI
                        }
                    } catch (e: SecurityException) {
                        logger.warn("Security Exception in isNetworkTypeWifi")
                        false
                    }
                }

                // Cellular is checked only when the network is not Wi-Fi, since either one
                // qualifies the network.
                if (network != null && !isWifiNetwork) {
                    isMobileNetwork = try {
                        if (androidVersionUtils.isVersionAndAbove(Build.VERSION_CODES.M)) {
                            connectivityManager.getNetworkCapabilities(network)?.hasTransport(
                                NetworkCapabilities.TRANSPORT_CELLULAR,
                            ) ?: false
                        } else {
                            @Suppress("DEPRECATION")
                            connectivityManager.getNetworkInfo(network)?.type ==
                                ConnectivityManager.TYPE_MOBILE
                        }
                    } catch (e: SecurityException) {
                        logger.warn("Security Exception in isNetworkTypeMobile")
                        false
                    }
                }

                if (isWifiNetwork || isMobileNetwork) {
                    linkProperties.routes.filter {
                        it.isDefaultRoute
                    }.forEach { defaultRoute ->
                        linkProperties.linkAddresses.filter {
                            it.scope == RT_SCOPE_UNIVERSE
                        }.forEach { linkAddress ->
                            linkAddresses.add(linkAddress.address)
                        }
                    }
                }
            }
        }

        return linkAddresses
    }

    /**
     * Get an active network type [ConnectivityManager] using [NetworkCapabilitiesUtils]
     */
    override fun getActiveNetworkType(): Int? {
        // When the capabilities API is usable, VPN is tested before carrier and Wi-Fi, so a VPN
        // running over Wi-Fi reports the VPN value, and no match gives null. Otherwise the
        // deprecated active NetworkInfo type is returned, or null without an active network.
        return if (networkCapabilitiesUtils.canUseGetNetworkCapabilities()) {
            when {
                networkCapabilitiesUtils.isActiveNetworkOnVpn() -> NetworkCapabilities.TRANSPORT_VPN
                networkCapabilitiesUtils.isActiveNetworkOnCarrierNetwork() ->
                    ConnectivityManager.TYPE_MOBILE
                networkCapabilitiesUtils.isActiveNetworkOnWiFi() -> ConnectivityManager.TYPE_WIFI
                else -> null
            }
        } else {
            connectivityManager.activeNetworkInfo?.type
        }
    }

    /**
     * Return true if all link addresses of the given VPN link properties are
     * default route addresses of the connected non-VPN networks
     */
    override fun matchesUnderlyingNetwork(vpnLinkProperties: LinkProperties?): Boolean {
        if (!androidVersionUtils.isVersionAndAbove(Build.VERSION_CODES.LOLLIPOP)) return false
        // Connected Underlying networks addresses
        val underlyingNetAddrs = arrayListOf<InetAddress>()

        // Networks are kept only if their capabilities lack the VPN transport; a null capabilities
        // object counts as non-VPN, while a SecurityException drops the network.
        networkMapWithVPNFlag.keys.filter { network ->
            try {
                !(
                    connectivityManager.getNetworkCapabilities(network)?.hasTransport(
                        NetworkCapabilities.TRANSPORT_VPN,
                    ) ?: false
                    )
            } catch (e: SecurityException) {
                logger.warn("Security Exception in filter for matchesUnderlyingNetwork")
                false
            }
        }.filter { isNetworkInternetCapable(it) }.forEach {
            underlyingNetAddrs.addAll(getDefaultRouteAddresses(it))
        }

        // Every VPN link address must appear among the underlying addresses. An empty link address
        // list makes all() true, so a VPN with no addresses matches; null link properties give
        // false.
        return vpnLinkProperties?.linkAddresses?.all { underlyingNetAddrs.contains(it.address) } ?: false
    }

    companion object {
        /**
         * Shared by every instance in the process: the flag prevents a second registration, and
         * the map, written from the callback and read by any caller, is a ConcurrentHashMap so
         * both can proceed concurrently.
         */
        @Volatile
        private var networkCallbackRegistered = false
        private val networkMapWithVPNFlag = ConcurrentHashMap<Network, Boolean>()
    }
}
