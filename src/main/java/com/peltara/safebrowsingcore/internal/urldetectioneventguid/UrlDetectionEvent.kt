/*
 * Room row for one detected URL. It is keyed by the URL, so each URL has at most one row. The row
 * holds the URL's event guid with its generation and expiry times, a detection count, and the
 * categorized URL stored through a converter.
 */
package com.peltara.safebrowsingcore.internal.urldetectioneventguid

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.peltara.safebrowsingcore.CategorizedUrl

@Entity(tableName = "UrlDetectionEvent")
@Keep
data class UrlDetectionEvent(
    @PrimaryKey val url: String,
    @ColumnInfo(name = "event_guid_generation_time") val eventGuidGenerationTime: Long,
    @ColumnInfo(name = "event_guid_expiry_time") val eventGuidExpiryTime: Long,
    @ColumnInfo(name = "event_guid") val eventGuid: String,
    @ColumnInfo(name = "detection_count") @JvmField val detectionCount: Int,
    @TypeConverters(CategorizedUrlConverter::class)
    @ColumnInfo(name = "categorized_url") @JvmField val categorizedUrl: CategorizedUrl?
)
