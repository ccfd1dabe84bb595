/*
 * Holds one process-wide UrlNotificationThrottleDatabase, built on the first getDatabase call with
 * the three schema migrations and returned as is on every later call.
 */
package com.peltara.safebrowsingcore.internal.notificationthrottle

import android.content.Context
import androidx.room.Room

internal class UrlNotificationThrottleDatabaseProvider {
    companion object {
        @Volatile
        private var INSTANCE: UrlNotificationThrottleDatabase? = null

        fun getDatabase(context: Context): UrlNotificationThrottleDatabase {
            // Checking and creating inside the lock means at most one database is built. Later
            // calls return that instance and ignore their context argument. The database file is
            // named after the class's fully qualified name.
            return synchronized(this) {
                // if the INSTANCE is not null, then return it,
                // if it is, then create the database
                INSTANCE ?: run {
                    val instance = Room.databaseBuilder(
                        context,
                        UrlNotificationThrottleDatabase::class.java,
                        UrlNotificationThrottleDatabase::class.java.name
                    ).addMigrations(
                        UrlNotificationThrottleDatabase.MIGRATION_1_2,
                        UrlNotificationThrottleDatabase.MIGRATION_2_3,
                        UrlNotificationThrottleDatabase.MIGRATION_3_4
                    ).build()
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
