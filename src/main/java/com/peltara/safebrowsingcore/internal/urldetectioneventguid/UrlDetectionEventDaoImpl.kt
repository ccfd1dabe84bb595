package com.peltara.safebrowsingcore.internal.urldetectioneventguid

import android.database.Cursor
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import com.peltara.safebrowsingcore.internal.notificationthrottle.UrlNotificationThrottleDatabase

/**
 * Room's implementation of UrlDetectionEventDao, written by hand in the form Room generates.
 */
internal class UrlDetectionEventDaoImpl(private val database: UrlNotificationThrottleDatabase) : UrlDetectionEventDao {
    private val insertionAdapter = UrlDetectionEventInsertionAdapter(this, database)
    private val converter = CategorizedUrlConverter()

    override fun save(event: UrlDetectionEvent) {
        database.assertNotSuspendingTransaction()
        database.beginTransaction()
        try {
            insertionAdapter.insert(event)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    override fun getByUrl(url: String): UrlDetectionEvent? {
        val statement = RoomSQLiteQuery.acquire("SELECT * FROM UrlDetectionEvent WHERE url = ?", 1)
        statement.bindString(1, url)
        return read(statement).firstOrNull()
    }

    override fun getAll(): List<UrlDetectionEvent> =
        read(RoomSQLiteQuery.acquire("SELECT * FROM UrlDetectionEvent", 0))

    override fun deleteByEventGuids(eventGuids: List<String>) {
        if (eventGuids.isEmpty()) {
            return
        }
        database.assertNotSuspendingTransaction()
        val statement = database.compileStatement(
            "DELETE FROM UrlDetectionEvent WHERE event_guid IN (" + eventGuids.joinToString(",") { "?" } + ")")
        eventGuids.forEachIndexed { index, guid -> statement.bindString(index + 1, guid) }
        database.beginTransaction()
        try {
            statement.executeUpdateDelete()
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    private fun read(statement: RoomSQLiteQuery): List<UrlDetectionEvent> {
        database.assertNotSuspendingTransaction()
        val cursor: Cursor = query(database, statement, false, null)
        try {
            val url = getColumnIndexOrThrow(cursor, "url")
            val generated = getColumnIndexOrThrow(cursor, "event_guid_generation_time")
            val expiry = getColumnIndexOrThrow(cursor, "event_guid_expiry_time")
            val guid = getColumnIndexOrThrow(cursor, "event_guid")
            val count = getColumnIndexOrThrow(cursor, "detection_count")
            val categorized = getColumnIndexOrThrow(cursor, "categorized_url")
            val result = ArrayList<UrlDetectionEvent>(cursor.count)
            while (cursor.moveToNext()) {
                result.add(
                    UrlDetectionEvent(
                        cursor.getString(url), cursor.getLong(generated), cursor.getLong(expiry),
                        cursor.getString(guid), cursor.getInt(count),
                        converter.fromJson(if (cursor.isNull(categorized)) null else cursor.getString(categorized))
                    )
                )
            }
            return result
        } finally {
            cursor.close()
            statement.release()
        }
    }
}
