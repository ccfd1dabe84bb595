/*
 * Keeps one RTTDatabase per process, built on the first getDatabase call under the name of
 * RTTDatabase's class.
 */
package com.peltara.safebrowsingcore.internal.doh.rtt.db

import android.content.Context
import androidx.room.Room

internal class RTTDatabaseHolder {

    companion object {
        @Volatile private var INSTANCE: RTTDatabase? = null

        val accessor = RTTDatabaseAccessor()
    }

    class RTTDatabaseAccessor {

        fun getDatabase(context: Context): RTTDatabase {
            // Locks on this accessor, so callers using the shared accessor build the database only
            // once. Later calls return the stored instance and ignore their context.
            synchronized(this) {
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context,
                    RTTDatabase::class.java,
                    RTTDatabase::class.java.name
                ).addMigrations(RTTDatabase.MIGRATION_1_2)
                    .build()
                INSTANCE = instance
                return instance
            }
        }
    }
}
