/*
 * Decides whether a URL's host may be looked up upstream again, allowing at most one lookup per
 * host every five seconds. Hosts are mapped to the time of their last allowed lookup in a bounded
 * LRU map, so the least recently used hosts are dropped once 2000 are tracked. The map is written
 * only while holding this instance's lock, through isLookupAllowed or recordHost. The first
 * sighting of a host is allowed and timestamped, and a later one is allowed only after the window
 * has passed.
 */
package com.peltara.safebrowsingcore.cache

import androidx.collection.LruCache
import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.factory.SingletonHolderWithoutArgs
import com.peltara.androidcommons.wrappers.SystemWrapper
import com.peltara.commonclient.application.ApplicationScope
import com.peltara.commonplatform.Components
import com.peltara.safebrowsingcore.SafeBrowsingUtils
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit
import org.apache.commons.lang3.StringUtils

@ApplicationScope
class HostThrottle(
    private val systemWrapper: SystemWrapper,
    private val safeBrowsingUtils: SafeBrowsingUtils
) {

    private val logger: Logger = LoggerFactory.getLogger(UrlNotificationCache::class.java)
    /**
     * Host to the epoch millis of its last allowed lookup; an evicted host counts as unseen and is
     * allowed again.
     */
    private val recentHosts = LruCache<String, Long>(2000)

    companion object : SingletonHolderWithoutArgs<HostThrottle>({
        HostThrottle()
    })

    constructor() : this(
        Components
            .from(AndroidCommonsComponent::class.java)
            .systemWrapper(),
        SafeBrowsingUtils()
    )

    /**
     * Check host throttling.
     *
     * @param url URL under test.
     *
     * @return True if the host should be queried upstream, else false.
     */
    fun isLookupAllowed(url: String?): Boolean {
        var url = url
        url = safeBrowsingUtils.getHost(url)
        // A URL with no host is never throttled and is not recorded.
        if (StringUtils.isEmpty(url)) {
            return true
        }

        val timestamp = recentHosts[url!!]
        var shouldLookup: Boolean
        // First sighting, or evicted earlier: allow the lookup and start the window from now.
        if (timestamp == null) {
            shouldLookup = true
            logger.debug("Caching host {}", url)
            synchronized(this) {
                url = safeBrowsingUtils.getHost(url)
                if (StringUtils.isEmpty(url)) {
                    return shouldLookup
                }

                recentHosts.put(url!!, systemWrapper.currentTimeMillis())
            }
        } else {
            // Throttled calls do not refresh the timestamp, so the window runs from the last
            // allowed lookup. For example, recorded at 10000, a call at 15000 gives 15000 > 15000,
            // which is false and throttled, while a call at 15001 is allowed.
            shouldLookup =
                systemWrapper.currentTimeMillis() > timestamp + TimeUnit.SECONDS.toMillis(5)
            if (shouldLookup) {
                logger.debug("Caching host {}", url)
                // Restarts the five-second window from this allowed lookup.
                recordHost(url!!)
            } else {
                logger.debug("Host {} throttled", url)
            }
        }
        return shouldLookup
    }

    /**
     * Stamps the host of the URL with the current time; callers can also use it directly to mark a
     * host as just queried.
     */
    @Synchronized
    fun recordHost(url: String) {
        val host = safeBrowsingUtils.getHost(url)
        if (StringUtils.isEmpty(host)) {
            return
        }

        recentHosts.put(host!!, systemWrapper.currentTimeMillis())
    }
}
