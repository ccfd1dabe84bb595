/*
 * Defines the Room entity for one saved probe run. Each row has a generated id, ISO 8601 start and
 * end strings, network details, the probe list stored as a JSON column, and a 0/1 VPN flag.
 * Because equality skips the id, a row read back with its assigned id still equals the unsaved
 * object built with id 0.
 */
package com.peltara.safebrowsingcore.internal.doh.rtt.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.peltara.safebrowsingcore.internal.doh.rtt.RTTProbeData

@Entity(tableName = "RTTData")
data class RTTData(
    @PrimaryKey(autoGenerate = true)
    val id: Long,
    /* Probe start date in ISO 8601 format */
    @ColumnInfo(name = "probe_start_date_time")
    val probeStartDateTime: String,
    /* Probe end date in ISO 8601 format */
    @ColumnInfo(name = "probe_end_date_time")
    val probeEndDateTime: String,
    @ColumnInfo(name = "network_type")
    val networkType: Int?,
    @ColumnInfo(name = "network_name")
    val networkName: String?,
    @ColumnInfo(name = "dns_resolver_region")
    val dnsResolverRegion: String,
    @ColumnInfo(name = "country")
    val country: String?,
    @ColumnInfo(name = "client_ip_description")
    val clientIpDescription: String,
    @ColumnInfo(name = "probe_data_list")
    val probeDataList: List<RTTProbeData>,
    @ColumnInfo(name = "connected_to_vpn")
    val connectedToVpn: Int
) {

    // The id is left out of equality and hashing
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RTTData

        if (probeStartDateTime != other.probeStartDateTime) return false
        if (probeEndDateTime != other.probeEndDateTime) return false
        if (networkType != other.networkType) return false
        if (networkName != other.networkName) return false
        if (dnsResolverRegion != other.dnsResolverRegion) return false
        if (country != other.country) return false
        if (clientIpDescription != other.clientIpDescription) return false
        // List equality compares element by element, and RTTProbeData is a data class, so probes
        // compare by value.
        if (probeDataList != other.probeDataList) return false
        return connectedToVpn == other.connectedToVpn
    }

    override fun hashCode(): Int {
        var result = probeStartDateTime.hashCode()
        result = 31 * result + probeEndDateTime.hashCode()
        // The Int is used as its own hash, and null counts as 0. Null and 0 therefore hash alike,
        // though equals still tells them apart.
        result = 31 * result + (networkType ?: 0)
        result = 31 * result + (networkName?.hashCode() ?: 0)
        result = 31 * result + dnsResolverRegion.hashCode()
        result = 31 * result + (country?.hashCode() ?: 0)
        result = 31 * result + clientIpDescription.hashCode()
        result = 31 * result + probeDataList.hashCode()
        // The 0/1 flag is added as-is rather than hashed.
        result = 31 * result + connectedToVpn
        return result
    }
}
