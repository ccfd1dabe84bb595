/*
 * Turns one finished probe run into a single RTTData row and inserts it through the RTTDao.
 * saveProbeResult takes the probe list, a start time on the same clock as
 * SystemWrapper.currentTimeMillis, and the secure DNS URL. It adds the current end time, the
 * active network type, counts of IPv4 and IPv6 address types, the carrier name on cellular, and
 * the device country. The no-argument constructor takes every dependency from the Components
 * registry and opens the shared database through RTTDatabaseHolder.
 */
package com.peltara.safebrowsingcore.internal.doh.rtt

import android.net.NetworkCapabilities
import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.network.NetworkInfoProvider
import com.peltara.androidcommons.util.AndroidDeviceInfoUtils
import com.peltara.androidcommons.util.IPUtils
import com.peltara.androidcommons.util.Iso8601Date
import com.peltara.androidcommons.util.NetworkCapabilitiesUtils
import com.peltara.androidcommons.wrappers.SystemWrapper
import com.peltara.commonplatform.AndroidComponent
import com.peltara.commonplatform.Components
import com.peltara.safebrowsingcore.internal.doh.rtt.db.RTTDao
import com.peltara.safebrowsingcore.internal.doh.rtt.db.RTTData
import com.peltara.safebrowsingcore.internal.doh.rtt.db.RTTDatabaseHolder
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory

class RTTProbeRecorder(
    private val systemWrapper: SystemWrapper,
    private val networkInfoProvider: NetworkInfoProvider,
    private val androidDeviceInfoUtils: AndroidDeviceInfoUtils,
    private val ipUtils: IPUtils,
    private val rttDao: RTTDao,
    private val networkCapabilitiesUtils: NetworkCapabilitiesUtils
) {

    constructor() : this(
        Components.from(AndroidCommonsComponent::class.java).systemWrapper(),
        Components.from(AndroidCommonsComponent::class.java).networkInfoProvider(),
        Components.from(AndroidCommonsComponent::class.java).androidDeviceInfoUtils(),
        Components.from(AndroidCommonsComponent::class.java).ipUtils(),
        RTTDatabaseHolder.accessor.getDatabase(Components.from(AndroidComponent::class.java).context()).rttDao(),
        NetworkCapabilitiesUtils(Components.from(AndroidComponent::class.java).context())
    )

    private val logger: Logger = LoggerFactory.getLogger(RTTProbeRecorder::class.java)

    fun saveProbeResult(
        probeDataList: ArrayList<RTTProbeData>,
        probeStartTime: Long,
        secureDnsUrl: String
    ) {
        val probeStartedDateTime = Iso8601Date(probeStartTime).toString()
        val probeEndedDateTime = Iso8601Date(systemWrapper.currentTimeMillis()).toString()
        val networkType = networkInfoProvider.getActiveNetworkType()
        // True only when the active network type itself is TRANSPORT_VPN. It is stored as 1 or 0.
        val connectedToVPN =
            (networkType == NetworkCapabilities.TRANSPORT_VPN)
        // On a VPN, the stored type becomes the underlying transport from the active capabilities.
        // WIFI is checked before CELLULAR, so it wins when both are present. Any other transport,
        // or missing capabilities, gives null. Example: a VPN over cellular stores
        // TRANSPORT_CELLULAR with connectedToVpn = 1.
        val networkTypeForDB = when (networkType) {
            NetworkCapabilities.TRANSPORT_VPN -> {
                networkCapabilitiesUtils
                    .getActiveNetworkCapabilities()?.let { networkCapabilities ->
                        when {
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkCapabilities.TRANSPORT_WIFI
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkCapabilities.TRANSPORT_CELLULAR
                            else -> null
                        }
                    }
            }
            else -> networkType
        }
        // Built from the counter results for the provider's IPv4 and IPv6 address lists, each
        // labelled "Ipv4:" or "Ipv6:".
        val clientIpDescription =
            "Ipv4: ${ipUtils.getIpv4AddressTypeCounter(networkInfoProvider.ipv4Addresses)} " +
                "Ipv6: ${ipUtils.getIpv6AddressTypeCounter(networkInfoProvider.ipv6Addresses)}"
        // Keyed on networkTypeForDB rather than networkType, so a VPN over cellular still records
        // the carrier name.
        val networkName = when (networkTypeForDB) {
            NetworkCapabilities.TRANSPORT_CELLULAR -> androidDeviceInfoUtils.getCarrierName()
            else -> null
        }
        val hostname = ArrayList(secureDnsUrl.split("."))
        val dnsResolverRegion: String =
            when {
                secureDnsUrl.isNotEmpty() && hostname.isNotEmpty() ->
                    hostname[0].removePrefix("https://")
                else -> ""
            }
        val deviceCountry = androidDeviceInfoUtils.getCountry()
        // Id 0 is turned into NULL by the insert statement's nullif(?, 0), so SQLite assigns a new
        // row id.
        val rttData = RTTData(
            0,
            probeStartedDateTime,
            probeEndedDateTime,
            networkTypeForDB,
            networkName,
            dnsResolverRegion,
            deviceCountry,
            clientIpDescription,
            probeDataList,
            connectedToVpn = if (connectedToVPN) 1 else 0
        )
        // The insert runs in its own transaction on the calling thread. The returned row id is
        // discarded.
        rttDao.insert(rttData)
        logger.debug("Saved RTTData $rttData into DB")
    }
}
