/*
 * Binds an RTTData to an INSERT OR REPLACE statement on the RTTData table, with one placeholder
 * per column in entity order. EntityInsertionAdapter compiles the text from createQuery and calls
 * bind before each execution, so placeholder indexes here must match that column list.
 */
package com.peltara.safebrowsingcore.internal.doh.rtt.db

import androidx.room.EntityInsertionAdapter
import androidx.sqlite.db.SupportSQLiteStatement
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peltara.safebrowsingcore.internal.doh.rtt.RTTProbeData

internal class RTTDataInsertionAdapter(private val dao: RTTDaoImpl, database: RTTDatabase) :
    EntityInsertionAdapter<RTTData>(database) {
    override fun createQuery(): String {
        // nullif(?, 0) turns an id of 0 into NULL, which makes SQLite generate the row id. Any
        // other id targets that exact row.
        return "INSERT OR REPLACE INTO `RTTData` (`id`,`probe_start_date_time`,`probe_end_date_time`,`network_type`,`network_name`,`dns_resolver_region`,`country`,`client_ip_description`,`probe_data_list`,`connected_to_vpn`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"
    }

    override fun bind(statement: SupportSQLiteStatement, entity: RTTData) {
        statement.bindLong(1, entity.id)
        val _tmpProbeStartDateTime = entity.probeStartDateTime
        if (_tmpProbeStartDateTime == null) {
            statement.bindNull(2)
        } else {
            statement.bindString(2, _tmpProbeStartDateTime)
        }
        val _tmpProbeEndDateTime = entity.probeEndDateTime
        if (_tmpProbeEndDateTime == null) {
            statement.bindNull(3)
        } else {
            statement.bindString(3, _tmpProbeEndDateTime)
        }
        if (entity.networkType == null) {
            statement.bindNull(4)
        } else {
            // The nullable Int is widened to long. A null network type is stored as SQL NULL.
            statement.bindLong(4, entity.networkType.toLong())
        }
        val _tmpNetworkName = entity.networkName
        if (_tmpNetworkName == null) {
            statement.bindNull(5)
        } else {
            statement.bindString(5, _tmpNetworkName)
        }
        val _tmpDnsResolverRegion = entity.dnsResolverRegion
        if (_tmpDnsResolverRegion == null) {
            statement.bindNull(6)
        } else {
            statement.bindString(6, _tmpDnsResolverRegion)
        }
        val _tmpCountry = entity.country
        if (_tmpCountry == null) {
            statement.bindNull(7)
        } else {
            statement.bindString(7, _tmpCountry)
        }
        val _tmpClientIpDescription = entity.clientIpDescription
        if (_tmpClientIpDescription == null) {
            statement.bindNull(8)
        } else {
            statement.bindString(8, _tmpClientIpDescription)
        }
        // Uses the same TypeToken as RTTDaoImpl.getAll, so the JSON written here reads back into
        // the same list. An empty list is stored as "[]".
        val _tmp = Gson().toJson(entity.probeDataList, object : TypeToken<List<RTTProbeData>>() {}.type)
        if (_tmp == null) {
            statement.bindNull(9)
        } else {
            statement.bindString(9, _tmp)
        }
        // Stored as an integer 0 or 1, matching the NOT NULL column added by MIGRATION_1_2.
        statement.bindLong(10, entity.connectedToVpn.toLong())
    }
}
