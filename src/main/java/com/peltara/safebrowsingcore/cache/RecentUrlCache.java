package com.peltara.safebrowsingcore.cache;

import android.util.LruCache;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.wrappers.SystemWrapper;
import com.peltara.commonclient.application.ApplicationScope;
import com.peltara.commonplatform.Components;
import com.peltara.safebrowsingcore.SafeBrowsingUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores and tracks the recent URLs in a LRU cache memory.
 *
 */
@ApplicationScope
public final class RecentUrlCache {

    /**
     * Each cache key is a normalized url and each value is when it was last recorded, in epoch
     * milliseconds.
     */
    public final SystemWrapper systemWrapper;
    public final LruCache<String, Long> timestamps;
    public final SafeBrowsingUtils urlNormalizer;

    public RecentUrlCache(SystemWrapper systemWrapper, LruCache<String, Long> timestamps, SafeBrowsingUtils urlNormalizer) {
        this.systemWrapper = systemWrapper;
        this.timestamps = timestamps;
        this.urlNormalizer = urlNormalizer;
    }

    public static RecentUrlCache instance;

    /**
     *
     * @return an instance of the cache
     */
    public static synchronized RecentUrlCache getInstance() {
        if (instance == null) {
            instance = new RecentUrlCache(Components.from(AndroidCommonsComponent.class).systemWrapper(),
                    LruCacheFactory.createLruCache(),
                    new SafeBrowsingUtils());
        }

        return instance;
    }

    /**
     * This method adds current url to the cache map, only if it is not empty/null.
     * @param url : to get the current timestamp and add it to the url map
     */
    public void recordUrl(String url) {
        // Urls are normalized both here and in wasRecentlyRecorded so that both use the same key.
        // An empty result is never stored.
        url = urlNormalizer.normalize(url);
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // Recording the url again overwrites its timestamp and marks it most recently used.
        timestamps.put(url, systemWrapper.currentTimeMillis());

    }

    /**
     * Method return true or false based on if the url was added to the cache map within the last 24 hours
     * @param url : is to check to see if it was recorded within the last 24 hours
     * @return true if url was added to map no more than 24 hours ago.
     */
    public boolean wasRecentlyRecorded(String url) {
        url = urlNormalizer.normalize(url);
        if (StringUtils.isEmpty(url))
            return false;

        final Long lastRecorded = timestamps.get(url);

        // 86400000 ms is 24 hours, and a url exactly 24 hours old still counts. Older entries stay
        // cached and are only ignored; they leave the cache through LRU eviction.
        return lastRecorded != null && systemWrapper.currentTimeMillis() - lastRecorded <= 86400000L;

    }

    /**
     * Factory to create a new LRU cache
     * @return newly created LRU cache
     */
    public static final class LruCacheFactory {
        public static LruCache createLruCache() {
            // Holds up to 1000 urls, since each entry has the default size of one.
            return new android.util.LruCache(1000);
        }
    }
}
