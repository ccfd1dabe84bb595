package com.peltara.safebrowsingcore.internal

import android.util.LruCache
import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.util.UuidUtils
import com.peltara.androidcommons.wrappers.SystemWrapper
import com.peltara.commonplatform.AndroidComponent
import com.peltara.commonplatform.Components
import com.peltara.safebrowsingcore.CategorizedUrl
import com.peltara.safebrowsingcore.DetectionEventStore
import com.peltara.safebrowsingcore.UrlEncryptor
import com.peltara.safebrowsingcore.internal.notificationthrottle.UrlNotificationThrottleDatabaseProvider
import com.peltara.safebrowsingcore.internal.urldetectioneventguid.UrlDetectionEvent
import com.peltara.safebrowsingcore.internal.urldetectioneventguid.UrlDetectionEventDao
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory

/**
 * This class wraps around the On device datastore to improve the performance of the search queries
 */
class CachedUrlDetectionEventStore(
    private val uuidUtils: UuidUtils,
    private val systemWrapper: SystemWrapper,
    private val urlDetectionEventDao: UrlDetectionEventDao,
    private val urlEncrypter: UrlEncryptor,
) : DetectionEventStore {

    constructor() : this(
        Components.from(AndroidCommonsComponent::class.java).uuidUtils(),
        Components.from(AndroidCommonsComponent::class.java).systemWrapper(),
        UrlNotificationThrottleDatabaseProvider.getDatabase(
            Components.from(AndroidComponent::class.java).context()
        ).urlDetectionEventDao(),
        ObfuscatedUrlEncrypter.getInstance(),
    )

    //cache implementation to improve the speed of the event lookup
    private val eventCache: LruCache<String, UrlDetectionEvent> = LruCache<String, UrlDetectionEvent>(MAX_CACHE_SIZE)

    private val logger: Logger = LoggerFactory.getLogger(CachedUrlDetectionEventStore::class.java)

    /**
     * An expiry of 0 marks a record with no stored expiry, so the default 8-hour window from
     * generation time applies. For example, generated at 1,000,000 ms it stays fresh until
     * 1,000,000 + 8 × 3,600,000 = 29,800,000 ms.
     */
    override fun needsRefresh(url: String): Boolean {
        val event = getEvent(url)
        return if (event == null) {
            // no event exists, create one
            true
        } else if (if (event.eventGuidExpiryTime == 0L) event.eventGuidGenerationTime + EVENT_GUID_EXPIRY_HOURS * MILLIS_PER_HOUR >= systemWrapper.currentTimeMillis()
            else systemWrapper.currentTimeMillis() <= event.eventGuidExpiryTime
        ) {
            // if the current time in millis is less than the expiry time, then the generation time and the creation time must have been set
            // it means that the eventGuid and detectionCount shouldn't be refreshed
            return false
        } else {
            // both generation and creation time are stale, create them anew
            true
        }
    }

    /**
     * Exact complement of the freshness check in needsRefresh. A time equal to the expiry still
     * counts as fresh, not expired.
     */
    override fun isExpired(event: UrlDetectionEvent): Boolean {
        return if (event.eventGuidExpiryTime == 0L) event.eventGuidGenerationTime + EVENT_GUID_EXPIRY_HOURS * MILLIS_PER_HOUR < systemWrapper.currentTimeMillis()
        else systemWrapper.currentTimeMillis() > event.eventGuidExpiryTime
    }


    /**
     * Database rows hold the encrypted URL, while the cache and callers get the plain one. This
     * throws if a stored categorizedUrl has no eventGuid.
     */
    fun decryptEvent(event: UrlDetectionEvent): UrlDetectionEvent {
        val decryptedUrl = urlEncrypter.decrypt(event.url)
        // returning Decrypted URL event
        return UrlDetectionEvent(
            decryptedUrl,
            event.eventGuidGenerationTime,
            event.eventGuidExpiryTime,
            event.eventGuid,
            event.detectionCount,
            event.categorizedUrl?.let {
                CategorizedUrl.buildWithEventGuidAndUrl(
                    it.eventGuid!!,
                    decryptedUrl,
                    it
                )
            }
        ).also {
            logger.info("Returning decrypted event:  ${it.eventGuid}")
        }
    }

    /**
     * Cache entries are keyed by plain URL, so only events carrying decrypted URLs leave memory.
     * Database rows are deleted by GUID either way.
     */
    override fun deleteEvents(
        urlDetectionEventList: ArrayList<UrlDetectionEvent>
    ) {
        // removing the entries from the memory cache
        val eventGuidList = mutableListOf<String>()
        urlDetectionEventList.forEach {
            eventCache.remove(it.url)
            eventGuidList.add(it.eventGuid)
        }
        // removing the entries from the datastore
        urlDetectionEventDao.deleteByEventGuids(eventGuidList)
    }

    override fun getOrCreateEvent(url: String, categorizedUrl: CategorizedUrl): UrlDetectionEvent {
        // in case for url, the event is null or expired
        if (needsRefresh(url)) {
            logger.info("Event for url needs to be created")

            //create a new URL event and save it to the datastore and also in memory
            val newEventGuid = uuidUtils.randomUuid
            val millis = systemWrapper.currentTimeMillis()
            // A nonzero endUserNotificationTimeout gets the 24-hour window, and null or zero gets
            // 8 hours. Created at t, that is t + 86,400,000 or t + 28,800,000 ms.
            val expiryTime = categorizedUrl.endUserNotificationTimeout
                ?.let {
                    if (it != 0L)
                        millis + EVENT_EXTENDED_EXPIRY_HOURS * MILLIS_PER_HOUR
                    else millis + EVENT_GUID_EXPIRY_HOURS * MILLIS_PER_HOUR
                } ?: (millis + EVENT_GUID_EXPIRY_HOURS * MILLIS_PER_HOUR)

            // Lookups by encrypted URL depend on encrypt returning the same value every time for
            // the same URL.
            val encryptedUrl = urlEncrypter.encrypt(url)

            val event = UrlDetectionEvent(
                encryptedUrl,
                millis,
                expiryTime,
                newEventGuid,
                1,
                CategorizedUrl.buildWithEventGuidAndUrl(
                    newEventGuid,
                    encryptedUrl,
                    categorizedUrl
                )
            ).also {
                logger.info("Saving the new created event now: $it")
            }

            //saving the event in database
            urlDetectionEventDao.save(event)
            // The saved row is re-read rather than caching the built event, so the cache holds
            // what the database stored, decrypted.
            urlDetectionEventDao.getByUrl(encryptedUrl)?.let {
                eventCache.put(
                    url,
                    decryptEvent(it)
                )
            }

        } else {
            // update the existing event with the bumped up detection count but no new timestamps
            val previousEvent = getEvent(url)
            // If the event disappeared after needsRefresh, nothing is saved and the result comes
            // from whatever the cache holds.
            previousEvent?.let {
                val detectionCount = previousEvent.detectionCount + 1
                // if this is an older record, generate expiry time based on the type of the event currently
                val eventGuidExpiryTime = if (previousEvent.eventGuidExpiryTime == 0L)
                    previousEvent.eventGuidGenerationTime + (categorizedUrl.endUserNotificationTimeout
                        ?.let {
                            if (it != 0L)
                                EVENT_EXTENDED_EXPIRY_HOURS * MILLIS_PER_HOUR
                            else EVENT_GUID_EXPIRY_HOURS * MILLIS_PER_HOUR
                        } ?: (EVENT_GUID_EXPIRY_HOURS * MILLIS_PER_HOUR))
                else previousEvent.eventGuidExpiryTime
                val encryptedUrl = urlEncrypter.encrypt(url)

                // Constructing new event with the current URL object
                val newEvent =
                    UrlDetectionEvent(
                        encryptedUrl,
                        previousEvent.eventGuidGenerationTime,
                        eventGuidExpiryTime,
                        previousEvent.eventGuid,
                        detectionCount,
                        CategorizedUrl.buildWithEventGuidAndUrl(
                            previousEvent.eventGuid,
                            encryptedUrl,
                            categorizedUrl
                        )
                    ).also {
                        logger.info("Saving the new updated event with the bumped detection count now: $it")
                    }

                //saving the updated event now
                urlDetectionEventDao.save(newEvent)
                urlDetectionEventDao.getByUrl(encryptedUrl)?.let {
                    eventCache.put(url, decryptEvent(it))
                }
            }
        }
        // The cached entry carries the decrypted URL, unlike the row that was saved.
        return eventCache[url]
    }

    /**
     * Checks the cache first. On a miss it loads by encrypted URL and caches the decrypted row,
     * and it returns null when neither source has the URL. Expiry is not checked here.
     */
    override fun getEvent(url: String): UrlDetectionEvent? {
        val memoryEvent = eventCache[url]
        if (memoryEvent != null) {
            logger.info("Event found for url in memory")
            return memoryEvent
        } else {
            val encryptedUrl = urlEncrypter.encrypt(url)
            urlDetectionEventDao.getByUrl(encryptedUrl)?.let {
                eventCache.put(
                    url,
                    decryptEvent(it)
                )
            }
            return eventCache[url]
        }
    }

    /**
     * Bypasses the cache. Every row is decrypted and none is cached.
     */
    override fun getAll(): ArrayList<UrlDetectionEvent> {
        val allEvents = urlDetectionEventDao.getAll()
        val result = ArrayList<UrlDetectionEvent>()

        allEvents.forEach { event ->
            result.add(decryptEvent(event))
        }

        return result
    }

    companion object{
        private const val EVENT_GUID_EXPIRY_HOURS = 8L
        private const val EVENT_EXTENDED_EXPIRY_HOURS = 24L
        private const val MILLIS_PER_HOUR = 3_600_000L
        /**
         * Beyond 2500 entries the least recently used is dropped, and the next getEvent reloads it
         * from the database.
         */
        private const val MAX_CACHE_SIZE = 2500 // maximum number of entries in the cache

    }
}
