/*
 * Defines the Room database for breach records at schema version 3, holding one table built from
 * BreachGuidDetails, with migrations that add one column per version step.
 */
package com.peltara.identityprotectionhostedcore.internal.breach.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [BreachGuidDetails::class],
    version = 3,
    exportSchema = true
)
internal abstract class BreachDatabase : RoomDatabase() {

    abstract fun breachGuidDetailsDao(): BreachDao

    companion object {
        val migration1To2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows receive 0; this default has to agree with the entity's
                // defaultValue, because Room compares the migrated table against the entity.
                database.execSQL("ALTER TABLE BreachGuidDetails ADD COLUMN breach_version INTEGER NOT NULL DEFAULT 0")
            }
        }

        val migration2To3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE BreachGuidDetails ADD COLUMN breach_detail_timestamp TEXT NOT NULL DEFAULT ''")
            }
        }
    }
}
