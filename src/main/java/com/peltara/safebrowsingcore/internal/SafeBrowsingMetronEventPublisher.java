/*
 * Turns a CategorizedUrl into a URLDetectionEvent and sends it through MetronEventSender, away
 * from the calling thread. publishEvent builds the event synchronously. It then passes a single
 * flag, whether the event carries any categories, into an Rx chain on the injected scheduler,
 * where shouldPublish decides and the subscriber sends. The no-argument constructor takes the
 * sender, the uuid helper and the shared SafeBrowsingCaches from the component registry and uses
 * the io scheduler. The four-argument constructor accepts those collaborators directly.
 */
package com.peltara.safebrowsingcore.internal;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.util.DateUtils;
import com.peltara.androidcommons.util.UuidUtils;
import com.peltara.bluffdale.messages.safe_browsing.URLDetectionEvent;
import com.peltara.commonclient.concurrency.Background;
import com.peltara.commonplatform.Components;
import com.peltara.metronclient.MetronEventSender;
import com.peltara.metronclient.MetronSenderComponent;
import com.peltara.safebrowsingcore.CategorizedUrl;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;

public final class SafeBrowsingMetronEventPublisher {
    public static final Logger logger = LoggerFactory.getLogger(SafeBrowsingMetronEventPublisher.class);
    private static final String TAG = "[SafeBrowsingMetronEventPublisher]";

    public final MetronEventSender eventSender;
    public final Scheduler scheduler;
    public final UuidUtils uuidUtils;
    public final SafeBrowsingCaches cacheHolder;

    public SafeBrowsingMetronEventPublisher() {
        this(Components.from(MetronSenderComponent.class).metronEventSender(),
                Schedulers.io(), Components.from(AndroidCommonsComponent.class).uuidUtils(),
                SafeBrowsingCaches.getInstance());
    }

    public SafeBrowsingMetronEventPublisher(MetronEventSender eventSender, @Background Scheduler scheduler,
                                            UuidUtils uuidUtils, SafeBrowsingCaches cacheHolder) {
        this.eventSender = eventSender;
        this.scheduler = scheduler;
        this.uuidUtils = uuidUtils;
        this.cacheHolder = cacheHolder;
    }

    public final void publishEvent(CategorizedUrl categorizedUrl, String userAgent, int detectionCount) {
        String eventGuid = categorizedUrl.getEventGuid();
        // A null or empty guid is logged as an error and replaced with the value from
        // uuidUtils.getRandomUuid() before the event is built.
        if (StringUtils.isEmpty(eventGuid)) {
            logger.error("{} null eventGuid for URLDetectionEvent", TAG);
            eventGuid = uuidUtils.getRandomUuid();
        }
        URLDetectionEvent.URLCategorizationContext context = new URLDetectionEvent.URLCategorizationContext.Builder()
                .vendor_authority("lookout")
                .categories(categorizedUrl.getCategories())
                .reputation(categorizedUrl.getReputationScore())
                .customer_denylist_feed_guid(categorizedUrl.getCustomerDenyListFeedGuid())
                .build();
        // new Date(long) reads getTimestamp as epoch milliseconds, and the result is formatted as
        // an ISO 8601 string for the server.
        URLDetectionEvent event = new URLDetectionEvent.Builder()
                .url(categorizedUrl.getUrl())
                .timestamp(DateUtils.dateToServerIso8601(new Date(categorizedUrl.getTimestamp())))
                .event_guid(eventGuid)
                .user_agent(userAgent)
                .policy_guid(categorizedUrl.getPolicyGuid())
                .detection_count(detectionCount)
                .context(context)
                .reason(categorizedUrl.getReason())
                .response(categorizedUrl.getResponse())
                .build();

        // The category check runs on the caller's thread when just is called; because of
        // subscribeOn, only map and the subscriber run on the scheduler. For example, an empty
        // category list yields false, shouldPublish returns false and nothing is sent.
        Observable.just(event.context.categories.size() != 0)
                .map(allowed -> shouldPublish(event, allowed))
                .subscribeOn(scheduler)
                .subscribe(
                        shouldPublish -> {
                            if(shouldPublish) {
                                // An exception thrown by send goes to the error callback below,
                                // which logs only the throwable's message. The caller of
                                // publishEvent never sees the failure.
                                this.eventSender.send(event);
                            }
                        },
                        throwable -> logger.error("{} problem in sending URLDetectionEvent to backend: {}", TAG, throwable.getMessage())
                );
    }

    private Boolean shouldPublish(URLDetectionEvent event, Boolean allowed) {
        if(!allowed) {
            synchronized (cacheHolder) {
                return false;
            }
        }
        return true;
    }
}
