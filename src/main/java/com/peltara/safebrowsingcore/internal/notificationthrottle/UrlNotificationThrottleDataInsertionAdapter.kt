/*
 * Binds a UrlNotificationThrottleData to Room's INSERT OR REPLACE statement for its table.
 * UrlNotificationThrottleDao.insert uses it inside its own transaction.
 */
package com.peltara.safebrowsingcore.internal.notificationthrottle

import androidx.room.EntityInsertionAdapter
import androidx.sqlite.db.SupportSQLiteStatement

internal class UrlNotificationThrottleDataInsertionAdapter(private val dao: UrlNotificationThrottleDao, database: UrlNotificationThrottleDatabase) : EntityInsertionAdapter<UrlNotificationThrottleData?>(
    database
) {
    override fun createQuery(): String {
        // OR REPLACE means an insert with an existing url, the primary key, overwrites that row.
        // For example, a later notification_shown_time for the same URL replaces the earlier one.
        return "INSERT OR REPLACE INTO `UrlNotificationThrottleData` (`url`,`notification_shown_time`,`url_reporting_reason`,`url_device_response`) VALUES (?,?,?,?)"
    }

    /**
     * Placeholders 1 to 4 follow the column order in createQuery. The enums are written as their
     * toString text, which getByUrl parses back with valueOf. A null value fails the !! check.
     */
    override fun bind(statement: SupportSQLiteStatement, value: UrlNotificationThrottleData?) {
        val url: String? = value!!.url
        if (url == null) {
            statement.bindNull(1)
        } else {
            statement.bindString(1, url)
        }
        statement.bindLong(2, value.notificationShownTime)
        val reasonName: String? = value.urlReportingReason.toString()
        if (reasonName == null) {
            statement.bindNull(3)
        } else {
            statement.bindString(3, reasonName)
        }
        val deviceResponseName: String? = value.urlDeviceResponse.toString()
        if (deviceResponseName == null) {
            statement.bindNull(4)
        } else {
            statement.bindString(4, deviceResponseName)
        }
    }
}
