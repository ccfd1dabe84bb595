package com.peltara.safebrowsingcore.internal.doh.rtt.db

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

/**
 * Deletes every stored RTT probe run.
 */
internal class RTTDataDeleteStatement(database: RoomDatabase) : SharedSQLiteStatement(database) {
    override fun createQuery(): String = "DELETE FROM RTTData"
}
