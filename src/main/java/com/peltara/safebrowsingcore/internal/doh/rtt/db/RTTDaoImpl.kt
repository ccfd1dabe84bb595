/*
 * Implements RTTDao directly on Room's low-level helpers. getAll walks a cursor over every RTTData
 * row, insert writes one row through RTTDataInsertionAdapter, and deleteAll empties the table
 * through RTTDataDeleteStatement. The probe list column holds JSON text, converted with Gson on
 * both the read and write paths. Each write runs inside a transaction that commits only if the
 * work finishes without throwing.
 */
package com.peltara.safebrowsingcore.internal.doh.rtt.db

import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peltara.safebrowsingcore.internal.doh.rtt.RTTProbeData

@Suppress("UNCHECKED_CAST")
internal class RTTDaoImpl(
    private val database: RTTDatabase
) : RTTDao {

    internal val converter: RTTProbeDataConverter = RTTProbeDataConverter()

    /**
     * Receives this DAO and the database. Room's EntityInsertionAdapter reuses one compiled
     * statement across inserts.
     */
    private val insertionAdapter = RTTDataInsertionAdapter(this, database)

    /**
     * Acquired and released around each deleteAll call, so its compiled statement can be reused.
     */
    private val deleteStatement = RTTDataDeleteStatement(database)

    override fun getAll(): ArrayList<RTTData> {
        // The query has no arguments. The statement is released in the finally block together with
        // the cursor.
        val statement = RoomSQLiteQuery.acquire("SELECT * FROM RTTData", 0)
        database.assertNotSuspendingTransaction()
        // No cursor copy and no cancellation signal are used.
        val cursor = query(database, statement, false, null)
        try {
            // Every column index is resolved once before the loop. A table missing any of these
            // columns makes getAll throw here.
            val outIdColumnIndex = getColumnIndexOrThrow(cursor, "id")
            val outProbeStartDateTimeColumnIndex =
                getColumnIndexOrThrow(cursor, "probe_start_date_time")
            val outProbeEndDateTimeColumnIndex =
                getColumnIndexOrThrow(cursor, "probe_end_date_time")
            val outNetworkTypeColumnIndex = getColumnIndexOrThrow(cursor, "network_type")
            val outNetworkNameColumnIndex = getColumnIndexOrThrow(cursor, "network_name")
            val outDnsResolverRegionColumnIndex =
                getColumnIndexOrThrow(cursor, "dns_resolver_region")
            val outCountryColumnIndex = getColumnIndexOrThrow(cursor, "country")
            val outClientIpDescriptionColumnIndex =
                getColumnIndexOrThrow(cursor, "client_ip_description")
            val outProbeDataListColumnIndex =
                getColumnIndexOrThrow(cursor, "probe_data_list")
            val outConnectedToVpnColumnIndex =
                getColumnIndexOrThrow(cursor, "connected_to_vpn")
            // Capacity is preset to the row count, so the list never grows while filling.
            val result = ArrayList<RTTData>(cursor.count)
            while (cursor.moveToNext()) {
                val tmpId: Long
                tmpId = cursor.getLong(outIdColumnIndex)
                // Text columns are read as nullable first.
                val tmpProbeStartDateTime: String?
                if (cursor.isNull(outProbeStartDateTimeColumnIndex)) {
                    tmpProbeStartDateTime = null
                } else {
                    tmpProbeStartDateTime = cursor.getString(outProbeStartDateTimeColumnIndex)
                }
                val tmpProbeEndDateTime: String?
                if (cursor.isNull(outProbeEndDateTimeColumnIndex)) {
                    tmpProbeEndDateTime = null
                } else {
                    tmpProbeEndDateTime = cursor.getString(outProbeEndDateTimeColumnIndex)
                }
                val tmpNetworkType: Int?
                if (cursor.isNull(outNetworkTypeColumnIndex)) {
                    tmpNetworkType = null
                } else {
                    tmpNetworkType = cursor.getInt(outNetworkTypeColumnIndex)
                }
                val tmpNetworkName: String?
                if (cursor.isNull(outNetworkNameColumnIndex)) {
                    tmpNetworkName = null
                } else {
                    tmpNetworkName = cursor.getString(outNetworkNameColumnIndex)
                }
                val tmpDnsResolverRegion: String?
                if (cursor.isNull(outDnsResolverRegionColumnIndex)) {
                    tmpDnsResolverRegion = null
                } else {
                    tmpDnsResolverRegion = cursor.getString(outDnsResolverRegionColumnIndex)
                }
                val tmpCountry: String?
                if (cursor.isNull(outCountryColumnIndex)) {
                    tmpCountry = null
                } else {
                    tmpCountry = cursor.getString(outCountryColumnIndex)
                }
                val tmpClientIpDescription: String?
                if (cursor.isNull(outClientIpDescriptionColumnIndex)) {
                    tmpClientIpDescription = null
                } else {
                    tmpClientIpDescription = cursor.getString(outClientIpDescriptionColumnIndex)
                }
                val _tmpProbeDataList: String?
                if (cursor.isNull(outProbeDataListColumnIndex)) {
                    _tmpProbeDataList = null
                } else {
                    _tmpProbeDataList = cursor.getString(outProbeDataListColumnIndex)
                }
                // The TypeToken keeps the List<RTTProbeData> element type at runtime. Without it,
                // Gson would not know to build RTTProbeData objects from the JSON array.
                val tmpProbeDataList: List<RTTProbeData> =
                    Gson().fromJson(
                        _tmpProbeDataList,
                        object : TypeToken<List<RTTProbeData>>() {}.type
                    )

                // Read without a null check. Migrated version 1 rows hold the default 0 from
                // MIGRATION_1_2.
                val tmpConnectedToVpn = cursor.getInt(outConnectedToVpnColumnIndex)

                // Start, end, region and client IP description are non-null in RTTData. A NULL
                // stored in any of them makes getAll throw.
                val _item: RTTData =
                    RTTData(
                        tmpId,
                        tmpProbeStartDateTime!!,
                        tmpProbeEndDateTime!!,
                        tmpNetworkType,
                        tmpNetworkName,
                        tmpDnsResolverRegion!!,
                        tmpCountry,
                        tmpClientIpDescription!!,
                        tmpProbeDataList,
                        tmpConnectedToVpn
                    )
                result.add(_item)
            }
            return result
        } finally {
            // Runs even when reading throws, so the cursor is always closed and the pooled query
            // statement always returned.
            cursor.close()
            statement.release()
        }
    }

    /**
     * Returns the new row id. Because the statement is INSERT OR REPLACE, a nonzero id that
     * already exists replaces that row.
     */
    override fun insert(rttData: RTTData): Long {
        database.assertNotSuspendingTransaction()
        database.beginTransaction()
        try {
            val id = insertionAdapter.insertAndReturnId(rttData)
            database.setTransactionSuccessful()
            return id
        } finally {
            database.endTransaction()
        }
    }

    override fun deleteAll() {
        database.assertNotSuspendingTransaction()
        // The statement is acquired before the transaction begins and released only after it ends,
        // even on failure.
        val stmt = deleteStatement.acquire()
        database.beginTransaction()
        try {
            stmt.executeUpdateDelete()
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
            deleteStatement.release(stmt)
        }
    }
}
