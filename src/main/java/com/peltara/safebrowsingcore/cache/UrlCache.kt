/*
 * Holds categorization results per URL in a process-wide LRU map of up to 2500 entries, and
 * discards them lazily when read after they expire. An entry whose response is NONE stays fresh
 * for 12 hours and any other entry for 15 minutes, measured from the entry's own timestamp.
 * Entries are added by code in the same module through cachedUrls. Expiry happens only inside
 * getIfFresh.
 */
package com.peltara.safebrowsingcore.cache

import androidx.collection.LruCache
import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.wrappers.SystemWrapper
import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse
import com.peltara.commonclient.application.ApplicationScope
import com.peltara.commonplatform.Components
import com.peltara.safebrowsingcore.CategorizedUrl
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit

/**
 * A process-wide LRU cache keyed off URL.
 */
@ApplicationScope
class UrlCache(private val mSystemWrapper: SystemWrapper) {

    // TTLs for cache entries; entries with a NONE response are kept longer.
    private val ttlMillis = TimeUnit.MINUTES.toMillis(15)
    private val noneResponseTtlMillis = TimeUnit.HOURS.toMillis(12)

    /**
     * Lazy singleton: the first getInstance call builds the cache with the default SystemWrapper,
     * and every later call returns that same object.
     */
    companion object {
        private val holder = object {
            private var instance: UrlCache? = null

            @Synchronized
            fun getInstance(): UrlCache =
                instance ?: UrlCache().also { instance = it }
        }

        @JvmStatic
        @Synchronized
        fun getInstance(): UrlCache =
            holder.getInstance()
    }


    constructor() : this(
        Components
            .from(AndroidCommonsComponent::class.java)
            .systemWrapper()
    )

    private val logger: Logger = LoggerFactory.getLogger(UrlCache::class.java)
    /**
     * Keyed by the exact URL string, so differently spelled forms of one URL are separate entries.
     */
    private val urls = LruCache<String, CategorizedUrl>(2500)
    /**
     * Direct view of the backing map, used by other code in the module to insert or inspect
     * entries.
     */
    internal val cachedUrls get() = urls

    /**
     * Drops every entry, whether it is fresh or not.
     */
    fun reset() = urls.evictAll()

    fun getIfFresh(u: String?): CategorizedUrl? {
        if (u == null) {
            return null
        }
        val cachedUrl = urls[u]
        if (cachedUrl != null) {
            val ttl = if (URLDeviceResponse.NONE == cachedUrl.response) {
                noneResponseTtlMillis
            } else {
                ttlMillis
            }
            // An entry expires exactly at its TTL. With a timestamp of 0 and the 15-minute TTL, it
            // is removed at now = 900000 because 0 <= 0.
            if (cachedUrl.timestamp <= mSystemWrapper.currentTimeMillis() - ttl) {
                urls.remove(u)
                logger.debug(
                    "Expired cache entry Url={} Response={} NoneResponse={}",
                    cachedUrl.url,
                    cachedUrl.response,
                    URLDeviceResponse.NONE == cachedUrl.response
                )
                return null
            }
        }
        // Null on a miss, otherwise the still-fresh entry.
        return cachedUrl
    }
}
