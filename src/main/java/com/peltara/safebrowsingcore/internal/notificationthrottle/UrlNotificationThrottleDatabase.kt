/*
 * Declares the Room database at schema version 4, holding the notification throttle table and the
 * URL detection event table, and supplies the migrations that bring older database files up to
 * that version. Room generates the implementation and both DAO accessors.
 * UrlNotificationThrottleDatabaseProvider passes all three migrations to the builder, and Room
 * chains them from the file's stored version; a version 2 file runs MIGRATION_2_3 and then
 * MIGRATION_3_4.
 */
package com.peltara.safebrowsingcore.internal.notificationthrottle

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.peltara.safebrowsingcore.internal.urldetectioneventguid.UrlDetectionEventDao
import com.peltara.safebrowsingcore.internal.urldetectioneventguid.UrlDetectionEvent

@Database(
    entities = [UrlNotificationThrottleData::class, UrlDetectionEvent::class],
    version = 4
)
/**
 * Registers the converters for the two enum types used by the entities' columns.
 */
@TypeConverters(UrlReportingReasonConverter::class, UrlDeviceResponseConverter::class)
internal abstract class UrlNotificationThrottleDatabase : RoomDatabase() {
    abstract fun urlNotificationThrottleDao(): NotificationThrottle

    abstract fun urlDetectionEventDao(): UrlDetectionEventDao

    companion object {
        // Schema upgrades of the URL detection event table
        @JvmField
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The table is created under its early name and gets its present name in
                // MIGRATION_3_4.
                database.execSQL("CREATE TABLE `UrlDetectionEventGuidData` (`url` TEXT NOT NULL, `event_guid_generation_time` INTEGER NOT NULL, `event_guid` TEXT NOT NULL, PRIMARY KEY(`url`))")
            }
        }

        @JvmField
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite needs a default for NOT NULL columns added with ALTER TABLE. Existing
                // rows therefore get detection_count 1 and event_guid_expiry_time 0, and
                // categorized_url stays NULL.
                database.execSQL("ALTER TABLE UrlDetectionEventGuidData ADD COLUMN detection_count INTEGER NOT NULL DEFAULT 1")
                database.execSQL("ALTER TABLE UrlDetectionEventGuidData ADD COLUMN event_guid_expiry_time INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE UrlDetectionEventGuidData ADD COLUMN categorized_url TEXT")
            }
        }

        @JvmField
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Renaming keeps the existing rows, along with the columns added in version 3.
                database.execSQL("ALTER TABLE UrlDetectionEventGuidData RENAME TO UrlDetectionEvent")
            }
        }
    }
}
