/*
 * Takes categorized urls pushed into a subject, filters them and passes them on to the
 * UnsafeUrlListener. initialize must run before urls are pushed, because a PublishSubject does not
 * replay earlier items. The chain checks each url against UrlNotificationCache, moves work onto
 * the background scheduler, records the url in the cache and then calls the listener. Because the
 * cache write happens in doOnNext, the entry exists before the listener is called. A lazily
 * created singleton wires its collaborators from component lookups.
 */
package com.peltara.safebrowsingcore.internal;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.LookoutException;
import com.peltara.androidcommons.wrappers.SystemWrapper;
import com.peltara.commonclient.application.ApplicationScope;
import com.peltara.commonclient.concurrency.Background;
import com.peltara.commonplatform.Components;
import com.peltara.safebrowsingcore.CategorizedUrl;
import com.peltara.safebrowsingcore.Initializable;
import com.peltara.safebrowsingcore.SafeBrowsingCoreComponent;
import com.peltara.safebrowsingcore.SafeBrowsingUtils;
import com.peltara.safebrowsingcore.UnsafeUrlListener;
import com.peltara.safebrowsingcore.cache.UrlNotificationCache;
import com.peltara.safebrowsingcore.internal.notificationthrottle.UrlNotificationThrottleData;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import org.apache.commons.lang3.StringUtils;

import rx.Scheduler;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Delivers unsafe urls to the {@link UnsafeUrlListener},
 * skipping urls that were recently notified.
 */
@ApplicationScope
public final class UrlNotificationInitializer implements Initializable {

    public final Scheduler scheduler;
    /**
     * Source of the pipeline built in initialize; nothing in this class emits into it, so callers
     * push urls with onNext.
     */
    public final PublishSubject<CategorizedUrl> urlSubject = PublishSubject.create();
    public final SystemWrapper systemWrapper;
    public final UnsafeUrlListener unsafeUrlListener;
    public final UrlNotificationCache notificationCache;
    public final SafeBrowsingUtils urlTracker;

    /**
     * Set by getInstance, whose synchronized lock ensures that concurrent first calls share a
     * single instance.
     */
    public static UrlNotificationInitializer instance ;
    public final static Logger logger = LoggerFactory.getLogger(UrlNotificationInitializer.class);

    public UrlNotificationInitializer(final @Background Scheduler scheduler,
                                      final SafeBrowsingUtils urlTracker,
                                      final SystemWrapper systemWrapper,
                                      final UrlNotificationCache notificationCache,
                                      final UnsafeUrlListener unsafeUrlListener) {
        this.scheduler = scheduler;
        this.urlTracker = urlTracker;
        this.systemWrapper = systemWrapper;
        this.notificationCache = notificationCache;
        this.unsafeUrlListener = unsafeUrlListener;
    }

    public UrlNotificationInitializer() {
        // Default wiring: the Rx io scheduler, a new SafeBrowsingUtils, and collaborators looked
        // up from the component graphs.
        this(Schedulers.io(),
                new SafeBrowsingUtils(),
                Components.from(AndroidCommonsComponent.class).systemWrapper(),
                UrlNotificationCache.getInstance(),
                Components.from(SafeBrowsingCoreComponent.class).unsafeUrlListener());
    }
    public static synchronized UrlNotificationInitializer getInstance() {
        if (instance == null)
            instance = new UrlNotificationInitializer();
        return instance;
    }
    /**
     * Subscribes to the url stream on the background scheduler.
     */
    @Override
    public void initialize() {
        urlSubject
                .distinctUntilChanged((categorizedUrl1, categorizedUrl2) -> {
                    urlTracker.track(categorizedUrl2.getUrl());
                    return notificationCache.isRecentlyNotified(categorizedUrl2); // don't deliver duplicate categorized url notifications
                })
                .subscribeOn(scheduler)
                .onBackpressureBuffer()
                .observeOn(scheduler)
                .doOnNext(this::cacheNotification)
                .subscribe(this::notifyUnsafeUrl, this::onError);
    }

    private void cacheNotification(CategorizedUrl categorizedUrl) {
        UrlNotificationCache cache = notificationCache;
        long currentTimeMillis = systemWrapper.currentTimeMillis();
        String url = categorizedUrl.getUrl();
        // A url is cached only when the clock is nonzero, a reason is set, the url is non-empty
        // and isTestDomain does not flag it. Otherwise the url is still delivered to the listener,
        // but nothing is stored.
        if (currentTimeMillis != 0L && categorizedUrl.getReason() != null && !StringUtils.isEmpty(url)
                && !UrlNotificationCache.isTestDomain(url)) {
            UrlNotificationThrottleData throttleData = new UrlNotificationThrottleData(url,
                    currentTimeMillis, categorizedUrl.getReason(), categorizedUrl.getResponse());
            // The plain-text entry is keyed by the url itself.
            cache.entries.put(url, throttleData);
            Long endUserNotificationTimeout = categorizedUrl.getEndUserNotificationTimeout();
            // urls with an end user notification timeout are also stored with the url encrypted
            if (endUserNotificationTimeout != null && endUserNotificationTimeout.longValue() > 0L) {
                try {
                    // The encrypted copy goes into the throttle store, not into the plain-text
                    // map. If encryption fails, the error is logged and the plain entry stored
                    // above remains.
                    UrlNotificationThrottleData encryptedThrottleData = new UrlNotificationThrottleData(cache.urlEncryptor.encrypt(url),
                            currentTimeMillis, categorizedUrl.getReason(), categorizedUrl.getResponse());
                    cache.throttle.insert(encryptedThrottleData);
                } catch (LookoutException e) {
                    cache.logger.error("{} Error while encrypting the url : {} , {}",
                            "[SafeBrowsingNotification.UrlNotificationCache]", url, e);
                }
            }
        }
    }

    /**
     * Notifies the client listener of the unsafe url.
     */
    public void notifyUnsafeUrl(final CategorizedUrl categorizedUrl) {
        // With no listener the url is only logged, but cacheNotification has already stored its
        // entry.
        if(unsafeUrlListener!=null){
            unsafeUrlListener.onUnsafeUrlDetected(categorizedUrl);
        }else{
           logger.warn(" {} Unsafe url detected but there is no listener to callback", "[UrlNotificationInitializer]");
         }
    }

    /**
     * Catch RxJava exceptions here, just log them
     */
    public void onError(Throwable t) {
        // The throwable is passed as the last argument with no matching placeholder, so slf4j logs
        // its stack trace.
        logger.error("{} Error occurred during processing categorized url : ", "[UrlNotificationInitializer]", t);
    }

}
