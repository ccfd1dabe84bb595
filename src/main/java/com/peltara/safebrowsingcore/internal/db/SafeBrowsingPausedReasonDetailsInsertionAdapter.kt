/*
 * Writes one SafeBrowsingPausedReasonDetails row through Room's EntityInsertionAdapter.
 * createQuery supplies an INSERT OR REPLACE statement, and bind fills its three placeholders in
 * column order. A row with the same reason type is replaced.
 */
package com.peltara.safebrowsingcore.internal.db

import androidx.room.EntityInsertionAdapter
import androidx.sqlite.db.SupportSQLiteStatement

internal class SafeBrowsingPausedReasonDetailsInsertionAdapter(
    database: SafeBrowsingPausedReasonDetailsDatabase
) : EntityInsertionAdapter<SafeBrowsingPausedReasonDetails>(database) {

    override fun bind(
        statement: SupportSQLiteStatement,
        value: SafeBrowsingPausedReasonDetails
    ) {
        statement.bindString(1, value.sbPausedReasonType.toString())
        statement.bindLong(2, value.count.toLong())
        // Example: durations [30, 45] are stored as "30,45", the form that parseDurations splits.
        statement.bindString(3, value.pauseDurationsSeconds.pausedDurationListInSeconds.joinToString(","))
    }

    override fun createQuery(): String {
        return "INSERT OR REPLACE INTO `SafeBrowsingPausedReasonDetails` "+
            "(`sb_paused_reason_type`,`count`,`pause_durations_seconds`) VALUES (?,?,?)"
    }
}
