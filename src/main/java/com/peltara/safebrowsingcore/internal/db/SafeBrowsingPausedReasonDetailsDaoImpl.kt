/*
 * Runs the reads, the replacing insert and the wipe for the paused-reason table against the given
 * Room database. Each reason type is one row, keyed by its toString() text, that holds a count and
 * a comma-separated duration list; SafeBrowsingPausedDurationsConverter parses the list on read
 * and the insertion adapter joins it on write. Reads acquire a pooled RoomSQLiteQuery, bind their
 * arguments, run the query and close the cursor and release the statement in finally. Writes go
 * through adapters built on the same database and wrap each call in a transaction that commits
 * only if no exception is thrown.
 */
package com.peltara.safebrowsingcore.internal.db

import android.database.Cursor

import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement

import metrics.SafeBrowsingPausedReason.SafeBrowsingPausedReasonType

/**
 * Safe browsing paused reason queries onto the underlying room database.
 */
internal class SafeBrowsingPausedReasonDetailsDaoImpl(
    private val database: SafeBrowsingPausedReasonDetailsDatabase
) : SafeBrowsingPausedReasonDetailsDao {

    /**
     * Binds and runs the INSERT OR REPLACE used by insert.
     */
    private val insertionAdapter = SafeBrowsingPausedReasonDetailsInsertionAdapter(database)

    /**
     * Statement acquired and released around each deleteAll call.
     */
    private val deleteAdapter = DeleteAllSafeBrowsingPausedReasonDetailsStatement(database)

    override fun getCount(reasonType: SafeBrowsingPausedReasonType): Int {
        // The second argument is the number of bind parameters; Room pools these statements, so
        // the release() in finally must run.
        val _statement =
            RoomSQLiteQuery.acquire("SELECT count FROM SafeBrowsingPausedReasonDetails "+
                "WHERE sb_paused_reason_type=?", 1)
        var _argIndex = 1
        // Bound as toString() text, the same key form the insertion adapter writes, so the lookup
        // matches stored rows.
        _statement.bindString(
            _argIndex, reasonType.toString())
        database.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(database, _statement, false, null)
        return try {
            // A reason with no row reports a count of 0.
            if(_cursor.moveToFirst()){
                _cursor.getInt(0)
            }else{
                0
            }
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun getPauseDurations(reasonType:
                                   SafeBrowsingPausedReasonType): SafeBrowsingPausedDurations? {
        val _statement =
            RoomSQLiteQuery.acquire("SELECT pause_durations_seconds FROM "+
                "SafeBrowsingPausedReasonDetails WHERE sb_paused_reason_type=?", 1)
        var _argIndex = 1
        _statement.bindString(_argIndex,
            reasonType.toString())
        database.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(database, _statement, false, null)
        return try {
            // Returns null when the reason has no row, unlike getCount; a row whose column is
            // empty gives an empty duration list instead.
            if(_cursor.moveToFirst()){
                SafeBrowsingPausedDurationsConverter.parseDurations(_cursor.getString(0))
            }else{
                null
            }
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun getAll(): ArrayList<SafeBrowsingPausedReasonDetails> {
        val _statement =
            RoomSQLiteQuery.acquire("SELECT * FROM SafeBrowsingPausedReasonDetails", 0)
        database.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(database, _statement, false, null)
        return try {
            // Columns are looked up by name because the query selects *, and a missing column
            // throws.
            val _colItemReasonType = getColumnIndexOrThrow(_cursor,
                "sb_paused_reason_type")
            val _colItemCount = getColumnIndexOrThrow(_cursor, "count")
            val _colItemDuration = getColumnIndexOrThrow(_cursor,
                "pause_durations_seconds")
            val _result: ArrayList<SafeBrowsingPausedReasonDetails> =
                ArrayList(_cursor.count)
            while (_cursor.moveToNext()) {
                val _item: SafeBrowsingPausedReasonDetails
                val _tmpItemReasonType: SafeBrowsingPausedReasonType
                // valueOf turns the stored key text back into the reason type.
                _tmpItemReasonType =
                    SafeBrowsingPausedReasonType.valueOf(_cursor.getString(_colItemReasonType))
                val _tmpItemCount: Int
                _tmpItemCount = _cursor.getInt(_colItemCount)
                val _tmpItemPausedDuration:SafeBrowsingPausedDurations
                _tmpItemPausedDuration =
                    SafeBrowsingPausedDurationsConverter.parseDurations(
                        _cursor.getString(_colItemDuration))

                _item = SafeBrowsingPausedReasonDetails(_tmpItemReasonType,
                    _tmpItemCount, _tmpItemPausedDuration)
                _result.add(_item)
            }
            _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    /**
     * Because the query replaces on conflict, inserting a reason that already has a row overwrites
     * its count and durations; the result is the row id returned by the adapter.
     */
    override fun insert(deatils: SafeBrowsingPausedReasonDetails): Long {
        database.assertNotSuspendingTransaction()
        database.beginTransaction()
        try {
            val _result = insertionAdapter.insertAndReturnId(deatils)
            // Marks the transaction to commit; if insertAndReturnId throws, this is skipped and
            // endTransaction rolls the insert back.
            database.setTransactionSuccessful()
            return _result
        } finally {
            database.endTransaction()
        }
    }

    override fun deleteAll() {
        database.assertNotSuspendingTransaction()
        val _stmt: SupportSQLiteStatement = deleteAdapter.acquire()
        database.beginTransaction()
        try {
            _stmt.executeUpdateDelete()
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
            // Runs after endTransaction inside finally, so the shared statement goes back to the
            // adapter even if the delete throws.
            deleteAdapter.release(_stmt)
        }
    }
}
