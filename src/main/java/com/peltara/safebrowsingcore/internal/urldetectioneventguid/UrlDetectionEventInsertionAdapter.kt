/*
 * Binds a UrlDetectionEvent to Room's insert statement for the UrlDetectionEvent table. The column
 * order in createQuery must match the 1-based parameter indexes used in bind. INSERT OR REPLACE
 * makes an insert for a url that already exists overwrite that row instead of failing on the
 * primary key, so a new count or guid replaces the old one.
 */
package com.peltara.safebrowsingcore.internal.urldetectioneventguid

import androidx.room.EntityInsertionAdapter
import androidx.sqlite.db.SupportSQLiteStatement
import com.peltara.safebrowsingcore.internal.notificationthrottle.UrlNotificationThrottleDatabase

internal class UrlDetectionEventInsertionAdapter(
    private val eventDao: UrlDetectionEventDao,
    database: UrlNotificationThrottleDatabase,
) :
    EntityInsertionAdapter<UrlDetectionEvent>(database) {
    override fun createQuery(): String {
        return "INSERT OR REPLACE INTO `UrlDetectionEvent` (`url`,`event_guid_generation_time`,`event_guid_expiry_time`,`event_guid`,`detection_count`,`categorized_url`) VALUES (?,?,?,?,?,?)"
    }

    override fun bind(statement: SupportSQLiteStatement, entity: UrlDetectionEvent) {
        if (entity.url == null) {
            statement.bindNull(1)
        } else {
            statement.bindString(1, entity.url)
        }
        statement.bindLong(2, entity.eventGuidGenerationTime)
        statement.bindLong(3, entity.eventGuidExpiryTime)
        if (entity.eventGuid == null) {
            statement.bindNull(4)
        } else {
            statement.bindString(4, entity.eventGuid)
        }
        // The statement has only bindLong for integers, so the Int count is widened to Long.
        statement.bindLong(5, entity.detectionCount.toLong())
        val gson = UrlDetectionEventGson.getInstance().gson
        // categorizedUrl is stored as its Gson JSON text; a null categorizedUrl binds SQL NULL in
        // column 6.
        val converterFactory = entity.categorizedUrl?.let { gson.toJson(it) }
        if (converterFactory == null) {
            statement.bindNull(6)
        } else {
            statement.bindString(6, converterFactory)
        }
    }
}
