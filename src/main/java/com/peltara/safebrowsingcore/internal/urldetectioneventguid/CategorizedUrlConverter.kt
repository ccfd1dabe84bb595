package com.peltara.safebrowsingcore.internal.urldetectioneventguid

import androidx.room.TypeConverter
import com.peltara.safebrowsingcore.CategorizedUrl

/** Stores a CategorizedUrl as the JSON of the shared detection-event Gson. */
internal class CategorizedUrlConverter {
    @TypeConverter
    fun toJson(categorizedUrl: CategorizedUrl?): String? =
        categorizedUrl?.let { UrlDetectionEventGson.getInstance().gson.toJson(it) }

    @TypeConverter
    fun fromJson(json: String?): CategorizedUrl? =
        json?.let { UrlDetectionEventGson.getInstance().gson.fromJson(it, CategorizedUrl::class.java) }
}
