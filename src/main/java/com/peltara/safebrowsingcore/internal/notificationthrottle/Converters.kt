package com.peltara.safebrowsingcore.internal.notificationthrottle

import androidx.room.TypeConverter
import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse
import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason

/** Stores a reporting reason by its name. */
internal class UrlReportingReasonConverter {
    @TypeConverter
    fun toName(reason: URLReportingReason?): String? = reason?.name

    @TypeConverter
    fun fromName(name: String?): URLReportingReason? = name?.let { URLReportingReason.valueOf(it) }
}

/** Stores a device response by its name. */
internal class UrlDeviceResponseConverter {
    @TypeConverter
    fun toName(response: URLDeviceResponse?): String? = response?.name

    @TypeConverter
    fun fromName(name: String?): URLDeviceResponse? = name?.let { URLDeviceResponse.valueOf(it) }
}
