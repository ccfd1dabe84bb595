/*
 * Holds one Gson set up with the safe-browsing type adapter factory. A single eagerly created
 * instance is shared, so callers such as the insertion adapter reuse it instead of building Gson
 * on each call.
 */
package com.peltara.safebrowsingcore.internal.urldetectioneventguid

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.peltara.safebrowsingcore.SafeBrowsingTypeAdapterFactory
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory

internal class UrlDetectionEventGson {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(UrlDetectionEventGson::class.java)

        /**
         * Created when the companion is initialized, so getInstance always returns this same
         * object.
         */
        private val instance = UrlDetectionEventGson()

        fun getInstance(): UrlDetectionEventGson {
            return instance
        }
    }

    val gson: Gson = GsonBuilder()
        .registerTypeAdapterFactory(SafeBrowsingTypeAdapterFactory.create())
        .create()
}
