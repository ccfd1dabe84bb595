/*
 * Answers whether a threat guid has already been recorded in the synced_threats table for one sync
 * type.
 */
package com.peltara.threatcore.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory

class SyncedThreatDao(private val database: SQLiteDatabase) {
    fun isSynced(guid: String, syncType: SyncType): Boolean {
        val columns = arrayOf("guid")
        val selection = "guid=? AND sync_type=?"
        // The enum constant's name is the value matched against the sync_type column.
        val selectionArgs = arrayOf(guid, syncType.name)

        val cursor: Cursor = database.query(
            "synced_threats",
            columns,
            selection,
            selectionArgs,
            null,
            null,
            null
        )
        // One matching row or several both give true; only the row count is read, never the row
        // data.
        val exists = cursor.count > 0
        // Closed before returning so the query's resources are released.
        cursor.close()
        return exists
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(SyncedThreatDao::class.java)
    }
}
