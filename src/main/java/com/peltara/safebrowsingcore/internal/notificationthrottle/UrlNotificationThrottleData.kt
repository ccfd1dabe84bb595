package com.peltara.safebrowsingcore.internal.notificationthrottle

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse
import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason

/**
 * Represents the data need to be stored for one [url] to perform
 * - notification throttling
 */
@Entity(tableName = "UrlNotificationThrottleData")
internal data class UrlNotificationThrottleData(
    @PrimaryKey
    @ColumnInfo(name = "url")
    val url: String,
    @ColumnInfo(name = "notification_shown_time")
    @JvmField val notificationShownTime: Long,
    @ColumnInfo(name = "url_reporting_reason")
    @JvmField val urlReportingReason: URLReportingReason,
    @ColumnInfo(name = "url_device_response")
    @JvmField val urlDeviceResponse: URLDeviceResponse
)
