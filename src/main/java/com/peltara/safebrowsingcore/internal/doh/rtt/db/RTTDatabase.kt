/*
 * Declares the Room database at version 2, with only the RTTData table, and exposes its DAO.
 */
package com.peltara.safebrowsingcore.internal.doh.rtt.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [(RTTData::class)], version = 2)
@TypeConverters(RTTProbeDataConverter::class)
abstract class RTTDatabase : RoomDatabase() {
    companion object {
        /**
         * Adds the VPN flag as NOT NULL with default 0, so rows from version 1 read as not on a
         * VPN.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE RTTData ADD COLUMN connected_to_vpn INTEGER NOT NULL DEFAULT 0")
            }
        }
    }

    abstract fun rttDao(): RTTDao
}
