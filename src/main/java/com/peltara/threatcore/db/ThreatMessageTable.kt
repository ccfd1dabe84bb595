/*
 * Removes the threat_messages table from the given database, doing nothing if it is absent.
 */
package com.peltara.threatcore.db

import android.database.sqlite.SQLiteDatabase

class ThreatMessageTable(private val database: SQLiteDatabase) {

    fun dropTable() {
        database.execSQL("DROP TABLE IF EXISTS `threat_messages`")
    }
}
