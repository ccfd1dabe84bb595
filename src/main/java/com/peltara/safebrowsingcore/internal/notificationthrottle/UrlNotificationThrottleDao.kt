/*
 * Reads and writes rows of the UrlNotificationThrottleData table, keyed by URL, for notification
 * throttling. insert hands the entity to UrlNotificationThrottleDataInsertionAdapter inside a
 * database transaction, so a row whose url already exists is replaced. getByUrl runs a
 * parameterized SELECT on url and maps the matching row back to a UrlNotificationThrottleData. The
 * enum columns are rebuilt from their stored text with valueOf.
 */
package com.peltara.safebrowsingcore.internal.notificationthrottle

import android.database.Cursor
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse
import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason

internal class UrlNotificationThrottleDao(private val database: UrlNotificationThrottleDatabase) : NotificationThrottle {
    private val __insertionAdapterOfUrlNotificationThrottleData = UrlNotificationThrottleDataInsertionAdapter(this, database)

    private val reasonConverter = UrlReportingReasonConverter()

    private val deviceResponseConverter = UrlDeviceResponseConverter()

    /**
     * Returns the row id from insertAndReturnId. setTransactionSuccessful runs only after the
     * insert returns, so if the insert throws, the finally block ends the transaction without
     * committing it.
     */
    override fun insert(userData: UrlNotificationThrottleData?): Long {
        database.assertNotSuspendingTransaction()
        database.beginTransaction()
        try {
            val insertedId = __insertionAdapterOfUrlNotificationThrottleData.insertAndReturnId(userData)
            database.setTransactionSuccessful()
            return insertedId
        } finally {
            database.endTransaction()
        }
    }

    override fun getByUrl(url: String?): UrlNotificationThrottleData? {
        // The statement has one argument slot for the url. It comes from Room's statement pool and
        // is given back by release in the finally block.
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM UrlNotificationThrottleData where url=?", 1)
        var _argIndex = 1
        // A null url is bound as SQL NULL. In SQL, url=NULL matches no row, so this case returns
        // null.
        if (url == null) {
            _statement.bindNull(_argIndex)
        } else {
            _statement.bindString(_argIndex, url)
        }
        database.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(database, _statement, false, null)
        try {
            // Columns are located by name rather than position. getColumnIndexOrThrow throws if
            // the table lacks one of them.
            val _cursorIndexOfUrl: Int = getColumnIndexOrThrow(_cursor, "url")
            val _cursorIndexOfNotificationShownTime: Int = getColumnIndexOrThrow(_cursor, "notification_shown_time")
            val _cursorIndexOfUrlReportingReason: Int = getColumnIndexOrThrow(_cursor, "url_reporting_reason")
            val _cursorIndexOfUrlDeviceResponse: Int = getColumnIndexOrThrow(_cursor, "url_device_response")
            val _result: UrlNotificationThrottleData?
            if (_cursor.moveToFirst()) {
                val _tmpUrl: String?
                if (_cursor.isNull(_cursorIndexOfUrl)) {
                    _tmpUrl = null
                } else {
                    _tmpUrl = _cursor.getString(_cursorIndexOfUrl)
                }
                val _tmpNotificationShownTime: Long
                _tmpNotificationShownTime = _cursor.getLong(_cursorIndexOfNotificationShownTime)
                val _tmpUrlReportingReason: URLReportingReason
                // Enum values are stored as text. valueOf needs a stored name matching a constant,
                // and a NULL column fails the !! check with a NullPointerException.
                val reasonName: String? = if (_cursor.isNull(_cursorIndexOfUrlReportingReason)) null else _cursor.getString(_cursorIndexOfUrlReportingReason)
                _tmpUrlReportingReason = URLReportingReason.valueOf(reasonName!!)
                val _tmpUrlDeviceResponse: URLDeviceResponse
                val deviceResponseName: String? = if (_cursor.isNull(_cursorIndexOfUrlDeviceResponse)) null else _cursor.getString(_cursorIndexOfUrlDeviceResponse)
                _tmpUrlDeviceResponse = URLDeviceResponse.valueOf(deviceResponseName!!)
                _result = UrlNotificationThrottleData(_tmpUrl!!, _tmpNotificationShownTime, _tmpUrlReportingReason, _tmpUrlDeviceResponse)
            } else {
                _result = null
            }
            return _result
        } finally {
            // Runs on both the return path and the exception path, so neither the cursor nor the
            // pooled statement is leaked.
            _cursor.close()
            _statement.release()
        }
    }
}
