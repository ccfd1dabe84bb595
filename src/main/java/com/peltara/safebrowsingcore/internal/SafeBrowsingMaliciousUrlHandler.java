/*
 * Decides for each URL event whether traffic may proceed, and reports malicious hits.
 * shouldProceed categorizes the URL and skips all side effects for URLs recorded as recent.
 * Otherwise it feeds the categorized URL to the statistics subject when the throttle allows
 * lookup, may save a detection event to the database, and hands qualifying detections to a
 * single-thread executor as UrlDetectionEventTask jobs. startMaliciousUrlEventReporting must run
 * before reports can be submitted, and after stopMaliciousUrlEventReporting they are dropped. The
 * casts to UrlCategorizerImpl and SafeBrowsingStatistics hold because the field-setting
 * constructor accepts exactly those types.
 */
package com.peltara.safebrowsingcore.internal;

import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse;
import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason;
import com.peltara.commonclient.application.ApplicationScope;
import com.peltara.commonplatform.Components;
import com.peltara.net.UrlEvent;
import com.peltara.safebrowsingcore.CategorizedUrl;
import com.peltara.safebrowsingcore.DetectionEventStore;
import com.peltara.safebrowsingcore.MaliciousUrlHandler;
import com.peltara.safebrowsingcore.NetworkStatistics;
import com.peltara.safebrowsingcore.PcpWebContentGroupProvider;
import com.peltara.safebrowsingcore.SafeBrowsingCoreComponent;
import com.peltara.safebrowsingcore.SafeBrowsingException;
import com.peltara.safebrowsingcore.SafeBrowsingSignal;
import com.peltara.safebrowsingcore.SafeBrowsingUsageReporter;
import com.peltara.safebrowsingcore.UserActionEvent;
import com.peltara.safebrowsingcore.cache.HostThrottle;
import com.peltara.safebrowsingcore.cache.RecentUrlCache;
import com.peltara.safebrowsingcore.db.SafeBrowsingDB;
import com.peltara.safebrowsingcore.db.UrlDetectionEventModel;
import com.peltara.safebrowsingcore.lookoutpcp.PcpRawUrlCategorizationClient;
import com.peltara.security.events.enums.UserAction;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Single;
import rx.schedulers.Schedulers;

@ApplicationScope
public class SafeBrowsingMaliciousUrlHandler implements MaliciousUrlHandler {

    /**
     * Set lazily by getInstance; that method is synchronized, so concurrent first calls build one
     * handler.
     */
    public static SafeBrowsingMaliciousUrlHandler instance = null;

    public final Logger logger = LoggerFactory.getLogger(getClass());
    public final RecentUrlCache urlCache;
    public final SafeBrowsingSignal categorizer;
    public final SafeBrowsingMetronEventPublisher eventTracker;
    public final SafeBrowsingUsageReporter counters;
    public final UrlNotificationInitializer threatEvents;
    public final SafeBrowsingDB database;
    public final PcpWebContentGroupProvider webContentGroupProvider;
    public final DetectionEventStore urlFilter;
    public final HostThrottle allowList;

    /**
     * Null until startMaliciousUrlEventReporting; each start assigns a new single-thread executor,
     * so reporting tasks run one at a time in submission order.
     */
    public ExecutorService executor;

    /**
     * Wires default collaborators from their singletons and the SafeBrowsingCoreComponent graph.
     */
    public SafeBrowsingMaliciousUrlHandler() {
        this(RecentUrlCache.getInstance(), UrlCategorizerImpl.getInstance(), new SafeBrowsingMetronEventPublisher(),
                SafeBrowsingStatistics.getInstance(), UrlNotificationInitializer.getInstance(), SafeBrowsingDB.getInstance(),
                Components.from(SafeBrowsingCoreComponent.class).pcpWebContentGroupProvider(),  NetworkStatistics.detectionEventStoreHolder.getInstance(),
                HostThrottle.Companion.getInstance());
        // Makes sure the shared IO scheduler is created
        Schedulers.io();
    }

    public SafeBrowsingMaliciousUrlHandler(RecentUrlCache urlCache, UrlCategorizerImpl categorizer,
                                           SafeBrowsingMetronEventPublisher eventTracker, SafeBrowsingStatistics counters,
                                           UrlNotificationInitializer threatEvents, SafeBrowsingDB database, PcpWebContentGroupProvider webContentGroupProvider,
                                           DetectionEventStore urlFilter, HostThrottle allowList) {
        this.urlCache = urlCache;
        this.categorizer = categorizer;
        this.eventTracker = eventTracker;
        this.counters = counters;
        this.threatEvents = threatEvents;
        this.database = database;
        this.webContentGroupProvider = webContentGroupProvider;
        this.urlFilter = urlFilter;
        this.allowList = allowList;
    }

    public static synchronized SafeBrowsingMaliciousUrlHandler getInstance() {
        if (instance == null) {
            instance = new SafeBrowsingMaliciousUrlHandler();
        }

        return instance;
    }

    @Override
    public void startMaliciousUrlEventReporting() {
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void stopMaliciousUrlEventReporting() {
        if (executor != null) {
            // shutdown lets already submitted tasks finish but rejects new ones;
            // reportUrlDetectionEvent checks isShutdown, so later detections are logged and
            // dropped.
            executor.shutdown();
        }
    }

    public void onUserAction(UserActionEvent actionEvent) {
        // Only IGNORE_URL has an effect: recording the URL in the recent cache makes a later
        // shouldProceed for it return true and skip statistics, saving and reporting.
        if ( actionEvent.getAction() == UserAction.IGNORE_URL) {
            urlCache.recordUrl(actionEvent.getUrl());
            ((SafeBrowsingStatistics) counters).incrementCounter("ReportingBadUrlsIgnoredCounter");
        }
    }

    @Override
    public void reset() {
        // Stops the PCP client's network connection and clears the categorizer's own URL cache; it
        // does not touch urlCache or the executor.
        UrlCategorizerImpl urlCategorizer = (UrlCategorizerImpl) categorizer;
        PcpRawUrlCategorizationClient pcpClient = urlCategorizer.getPcpClient().pcpSource;
        pcpClient.networkClient.stopConnection();
        urlCategorizer.getUrlCache().reset();
    }

    @Override
    public Single<Boolean> shouldProceed(UrlEvent urlEvent) {
        String url =  urlEvent.getUrl();
        CategorizedUrl categorizedUrl;
        try {
            // A SafeBrowsingException lets the URL through; other runtime exceptions propagate to
            // the caller.
            categorizedUrl = ((UrlCategorizerImpl) categorizer).categorizeUrl(url);
        } catch (SafeBrowsingException e) {
            logger.warn("[SafeBrowsingMaliciousUrlHandler]", e);
            // we're going to proceed just in case
            return Single.just(true);
        }

        // Do not record multiple events for the same attack url.
        boolean recentUrl = urlCache.wasRecentlyRecorded(url);
        // Recent URLs skip this whole block: no statistics emission, no database save, no report.
        if (!recentUrl) {
            // The throttle decides whether this URL counts as under lookup; it gates the
            // statistics emission and the report but not the database save below.
            boolean isUrlUnderLookup = allowList.isLookupAllowed(url);
            if(isUrlUnderLookup) {
                ((SafeBrowsingStatistics) counters).urlSubject.onNext(categorizedUrl);
            }
            URLReportingReason reason = categorizedUrl.getReason();
            // Exactly these four reasons count as malicious; any other reason, including null,
            // leaves isMal false.
            boolean isMal = reason == URLReportingReason.PHISHING ||
                    reason == URLReportingReason.MALICIOUS ||
                    reason == URLReportingReason.OBJECTIONABLE_CONTENT ||
                    reason == URLReportingReason.BLACKLISTED;
            // Save url detection event for categorized urls when the web content group is enabled.
            if (webContentGroupProvider.isGroupEnabled() && categorizedUrl.getCategories() != null
                    && categorizedUrl.getCategories().size() != 0 && isMal) {
                database.saveUrlDetectionEvent(
                        UrlDetectionEventModel.builder().detectionUrl(categorizedUrl.getUrl())
                                .urlReportingReason(categorizedUrl.getReason())
                                .urlDeviceResponse(categorizedUrl.getResponse())
                                .policyGuid(categorizedUrl.getPolicyGuid())
                                .reputationScore(categorizedUrl.getReputationScore())
                                .customerDenyListFeedGuid(categorizedUrl.getCustomerDenyListFeedGuid())
                                .build());
            }

            // Example: reason MALICIOUS with a response other than NONE and lookup allowed gives a
            // report; the same case with response NONE reports only when the web content group is
            // enabled.
            boolean shouldReport = isMal && (categorizedUrl.getResponse() != URLDeviceResponse.NONE || webContentGroupProvider.isGroupEnabled()) && isUrlUnderLookup;
            if (shouldReport) {
                reportUrlDetectionEvent(url, categorizedUrl, urlEvent);
            }
        }

        // Blocks only when the URL is not recent and its response is not NONE; for example, a
        // PHISHING URL with a non-NONE response returns false on first sighting but true once it
        // is recorded as recent.
        return Single.just(recentUrl || categorizedUrl.getResponse() == URLDeviceResponse.NONE);
    }

    /**
     *
     * @param url          event url
     * @param categorizedUrl dao of url,urlReportingReason
     * @param urlEvent event that triggered the detection
     */
    private void reportUrlDetectionEvent(String url, CategorizedUrl categorizedUrl, UrlEvent urlEvent) {
        // Without startMaliciousUrlEventReporting, or after stopMaliciousUrlEventReporting, the
        // event is dropped with an error log.
        if (executor == null || executor.isShutdown()) {
            logger.error("{} Cannot report event as executor is not present", "[SafeBrowsingMaliciousUrlHandler]");
            return;
        }
        // The task receives this handler along with the URL data and runs on the executor thread,
        // not the caller's.
        executor.submit(new UrlDetectionEventTask(this, url, categorizedUrl, urlEvent));
    }

    public void onEventGuidUpdated(String tempEventGuid) {
    }
}
