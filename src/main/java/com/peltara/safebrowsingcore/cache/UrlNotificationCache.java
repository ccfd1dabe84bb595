package com.peltara.safebrowsingcore.cache;

import androidx.collection.LruCache;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.LookoutException;
import com.peltara.androidcommons.wrappers.SystemWrapper;
import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse;
import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason;
import com.peltara.commonclient.application.ApplicationScope;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.safebrowsingcore.CategorizedUrl;
import com.peltara.safebrowsingcore.UrlEncryptor;
import com.peltara.safebrowsingcore.internal.ObfuscatedUrlEncrypter;
import com.peltara.safebrowsingcore.internal.notificationthrottle.NotificationThrottle;
import com.peltara.safebrowsingcore.internal.notificationthrottle.UrlNotificationThrottleData;
import com.peltara.safebrowsingcore.internal.notificationthrottle.UrlNotificationThrottleDatabaseProvider;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Caches throttle data of URLs the user was notified about and decides whether a URL was notified recently,
 * so the user is not notified repeatedly for the same URL.
 */
@ApplicationScope
public final class UrlNotificationCache {

    /**
     * Matched by substring anywhere in the url, so a url that merely contains one of these names
     * in its path or query also counts as exempt.
     */
    public static final List<String> EXEMPT_DOMAINS = Arrays.asList("urlcheck-sample.example", "exempt-sample.example");
    public static UrlNotificationCache instance;
    private static final int MAX_ENTRIES = 2500;
    public final LruCache<String, UrlNotificationThrottleData> entries;
    public final Logger logger = LoggerFactory.getLogger(UrlNotificationCache.class);
    public final NotificationThrottle throttle;
    public final UrlEncryptor urlEncryptor;
    public final SystemWrapper systemWrapper;

    public UrlNotificationCache() {
        this(Components.from(AndroidCommonsComponent.class).systemWrapper(),
                UrlNotificationThrottleDatabaseProvider.Companion.getDatabase(Components.from(AndroidComponent.class).context()).urlNotificationThrottleDao(),
                ObfuscatedUrlEncrypter.Companion.getInstance());
    }

    public UrlNotificationCache(SystemWrapper systemWrapper, NotificationThrottle throttle, UrlEncryptor urlEncryptor) {
        this.systemWrapper = systemWrapper;
        // At most 2500 urls are kept, since the default entry size is one; the least recently used
        // entry is evicted first.
        this.entries = new LruCache(MAX_ENTRIES);
        this.throttle = throttle;
        this.urlEncryptor = urlEncryptor;
    }

    /**
     * Returns true when the url contains any exempt domain as a substring. A null url throws
     * NullPointerException.
     */
    public static boolean isTestDomain(String url) {
        Iterator domains = EXEMPT_DOMAINS.iterator();

        String testDomain;
        do {
            if (!domains.hasNext()) {
                return false;
            }

            testDomain = (String) domains.next();
        } while (!url.contains(testDomain));

        return true;
    }

    /**
     *
     * @return an instance of the cache
     */
    public static synchronized UrlNotificationCache getInstance() {
        // Lazy singleton; being synchronized, the instance is created only once even with
        // concurrent callers.
        if (instance == null) {
            instance = new UrlNotificationCache();
        }

        return instance;
    }

    /**
     * Decides whether the user was already notified about the flagged categorizedUrl.
     * Test domains never count as notified. The <code>entries</code> are checked first; when the url is not there
     * and has a positive notification timeout, the encrypted url is looked up in the throttle database.
     * An entry counts only while its timeout (or the default of three minutes) has not passed and its reason
     * and response match the url; otherwise it is removed from the <code>entries</code>.
     * @param categorizedUrl url to check the previous notifications
     * @return boolean indicating if this categorizedUrl was notified in the given duration
     *
     */
    public boolean isRecentlyNotified(CategorizedUrl categorizedUrl) {
        String urlString = categorizedUrl.getUrl();

        logger.getClass();
        if (isTestDomain(urlString)) {
            logger.getClass();
            return false;
        } else {
            Long endUserNotificationTimeout = categorizedUrl.getEndUserNotificationTimeout();
            // A null, zero or negative timeout skips the database lookup below and falls back to
            // the three-minute default.
            boolean hasPositiveTimeOut = endUserNotificationTimeout != null && endUserNotificationTimeout > 0L;

            UrlNotificationThrottleData notificationData = this.entries.get(urlString);
            // The throttle database is read only on an in-memory miss and only when a positive
            // timeout is given.
            if (notificationData == null && hasPositiveTimeOut) {
                logger.getClass();

                try {
                    String urlHash = this.urlEncryptor.encrypt(urlString);
                    notificationData = this.throttle.getByUrl(urlHash);
                } catch (LookoutException e) {
                    // An encryption failure is logged and leaves notificationData null, so the url
                    // is reported as not notified.
                    logger.error("{} Error while encrypting the url : {} , {}", "[SafeBrowsingNotification.UrlNotificationCache]", urlString, e);
                }
            }

            // A shown time of 0 is treated as never notified.
            if (notificationData != null && notificationData.notificationShownTime != 0L) {
                long defaultNotificationTimeoutMilli = TimeUnit.MINUTES.toMillis(3L);
                // The timeout is given in seconds: 30 gives 30000 ms. The default is 180000 ms.
                long notificationTimeoutMilli = hasPositiveTimeOut ? TimeUnit.SECONDS.toMillis(categorizedUrl.getEndUserNotificationTimeout()) : defaultNotificationTimeoutMilli;
                long expiryTime = notificationData.notificationShownTime + notificationTimeoutMilli;

                // Expiry is inclusive, so at exactly shown time plus timeout the entry has
                // expired. Only the in-memory entry is removed; the database row stays.
                if (this.systemWrapper.currentTimeMillis() >= expiryTime) {
                    logger.getClass();
                    this.entries.remove(urlString);
                    return false;
                }

                // Enum identity comparison. Both response and reason must match. A changed verdict
                // for the same url drops the entry, so the user can be notified again.
                if (categorizedUrl.getResponse() == notificationData.urlDeviceResponse && categorizedUrl.getReason() == notificationData.urlReportingReason) {
                    logger.getClass();
                    return true;
                }

                logger.getClass();
                this.entries.remove(urlString);
                return false;
            }

            logger.getClass();
            return false;
        }
    }
}
