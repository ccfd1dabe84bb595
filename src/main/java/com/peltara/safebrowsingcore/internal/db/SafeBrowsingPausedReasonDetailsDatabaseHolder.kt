package com.peltara.safebrowsingcore.internal.db

import android.content.Context

import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Singleton for the RoomDatabase safe browsing paused reasons database
 */
class SafeBrowsingPausedReasonDetailsDatabaseHolder {

    companion object {

        /**
         * Volatile so an instance built under the lock is seen by threads that read it without the
         * lock.
         */
        @Volatile
        private var database: SafeBrowsingPausedReasonDetailsDatabase? = null

        /** Added paused reason duration in [SafeBrowsingPausedReasonDetails] entity in version 2 */
        private val migration1To2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The default applies to rows that already exist, and it parses to an empty
                // duration list.
                database.execSQL(
                    "ALTER TABLE SafeBrowsingPausedReasonDetails " +
                        "ADD COLUMN pause_durations_seconds TEXT NOT NULL DEFAULT ''"
                )
                // pause_durations_seconds stores a list of comma-separated Long durations in seconds
                // a default value needed for existing record.
            }
        }

        fun getInstance(context: Context): SafeBrowsingPausedReasonDetailsDatabase {
            return database ?: synchronized(this) {
                // Checked again inside the lock so that threads racing past the first check build
                // only one database.
                database ?: Room.databaseBuilder(
                    context,
                    SafeBrowsingPausedReasonDetailsDatabase::class.java,
                    SafeBrowsingPausedReasonDetailsDatabase::class.java.name
                ).addMigrations(migration1To2).build().also {
                    database = it
                }
            }
        }
    }
}
