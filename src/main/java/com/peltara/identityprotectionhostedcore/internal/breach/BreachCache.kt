/*
 * Keeps breach detail responses in a memory LRU cache of up to 1000 entries and copies each one,
 * by guid, into a persistent detail store. It tracks one expiry time in the expiry preferences.
 * Saves write to both layers, but getBreachInfo reads only memory, so after the memory cache is
 * emptied, stored entries are visible again only once deleteBreaches has reloaded them. Only the
 * expiry value decides isEmpty: clearAll sets it to 0 and setLastSyncTime moves it forward.
 */
package com.peltara.identityprotectionhostedcore.internal.breach

import android.util.LruCache
import com.peltara.androidcommons.wrappers.SystemWrapper
import com.peltara.identityprotectionhostedcore.breach.BreachInfoStore
import com.peltara.shaded.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit

/**
 * Object generation which provides in store cache storage
 *
 * @param cacheExpiryStore Preference store for storing entire data expiry time
 * @param detailStore Persistent Store for Breach Details Info
 * @param systemWrapper Wrapper for System Related Operations
 * @param cache Actual Cache Instance for Breach Details / Metadata
 */
public class BreachCache private constructor(
    private val cacheExpiryStore: BreachCacheExpiryStore,
    private val detailStore: BreachDetailPersistentStore,
    private val systemWrapper: SystemWrapper,
    private val cache: LruCache<String, BreachInfoResponse>
) : BreachInfoStore {

    private val logger = LoggerFactory.getLogger(BreachCache::class.java)

    /**
     * Empties both layers and sets the expiry to 0, so isEmpty reports true afterwards.
     */
    override fun clearAll() {
        cache.evictAll()
        cacheExpiryStore.expiryTime = 0L
        detailStore.clear()

    }

    /**
     * True when no expiry is set (0) or the current time has passed it. With expiry 2_800_000, a
     * time of 3_000_000 gives true and 2_000_000 gives false.
     */
    override fun isEmpty(): Boolean {
        return cacheExpiryStore.expiryTime == 0L ||
            systemWrapper.currentTimeMillis() > cacheExpiryStore.expiryTime
    }


    /**
     * A repeated guid overwrites the earlier entry in both layers.
     */
    override fun saveBreachInfos(breachInfoResponse: List<BreachInfoResponse>) {
        breachInfoResponse.forEach {
            cache.put(it.guid, it)
            detailStore.cacheResponse(it)
        }
    }


    override fun getBreachInfo(guid: String): BreachInfoResponse? {
        return cache.get(guid)
    }


    /**
     * Example: now 1_000_000 ms and minutes 30 give 1_000_000 + 1_800_000 = 2_800_000 as the new
     * expiry.
     */
    override fun setLastSyncTime(minutes: Long) {
        val currentTime = systemWrapper.currentTimeMillis()
        val timeToAdd = TimeUnit.MINUTES.toMillis(minutes)
        val timeWindow = currentTime + timeToAdd
        cacheExpiryStore.expiryTime = timeWindow
    }

    /**
     * Each guid goes through markViewed, so its details are removed from both layers rather than
     * stored.
     */
    override fun saveBreachGuids(breachGuidList: List<String>) {
        breachGuidList.forEach { markViewed(it) }
    }


    override fun markViewed(breachGuid: String) {
        cache.remove(breachGuid)
        detailStore.removeResponse(breachGuid)
    }


    /**
     * Copies stored details into memory, but only while the memory cache is empty. Guids with no
     * stored response are skipped, and nothing is removed from either layer.
     */
    override fun deleteBreaches(breachGuids: List<String>) {
        if (cache.size() > 0) {
            logger.debug("Breach details are already loaded in the memory cache.")
            return
        }
        breachGuids.forEach { guid ->
            detailStore.getResponse(guid)?.let {
                cache.put(guid, it)
            }
        }

    }

    public companion object {
        public fun create(
            cacheExpiryStore: BreachCacheExpiryStore,
            detailStore: BreachDetailPersistentStore,
            systemWrapper: SystemWrapper
        ): BreachCache {
            // LruCache counts each entry as size one, so 1000 is an entry count. Past it, the
            // least recently used entry is dropped from memory only.
            return BreachCache(
                cacheExpiryStore,
                detailStore,
                systemWrapper,
                LruCache<String, BreachInfoResponse>(1000)
            )
        }
    }
}
