/*
 * Accepts threats delivered with a categorized URL, a threat GUID and a severity, and records the
 * valid ones. A threat is valid only when its reason is one of four malicious reasons and its
 * response is non-null. A valid threat is pushed to the notification subject and the statistics
 * subject, then saved as a detection event carrying the GUID and severity. Unlike shouldProceed in
 * the URL handler, this path has no recent-URL or throttle check.
 */
package com.peltara.safebrowsingcore.internal;

import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason;
import com.peltara.safebrowsingcore.CategorizedUrl;
import com.peltara.safebrowsingcore.SafeBrowsingUsageReporter;
import com.peltara.safebrowsingcore.db.SafeBrowsingDB;
import com.peltara.safebrowsingcore.db.UrlDetectionEventModel;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

public class SafeBrowsingThreatHandler {

    public static final Logger logger = LoggerFactory.getLogger(SafeBrowsingThreatHandler.class);

    public final UrlNotificationInitializer threatEvents;
    public final SafeBrowsingUsageReporter counters;
    public final SafeBrowsingDB database;

    /**
     * Default wiring from the notification, statistics and database singletons.
     */
    public SafeBrowsingThreatHandler() {
        this(UrlNotificationInitializer.getInstance(), SafeBrowsingStatistics.getInstance(), SafeBrowsingDB.getInstance());
    }

    public SafeBrowsingThreatHandler(UrlNotificationInitializer threatEvents, SafeBrowsingStatistics counters,
                              SafeBrowsingDB database) {
        this.threatEvents = threatEvents;
        this.counters = counters;
        this.database = database;
    }

    /**
     * Builds a url detection event from the received categorizedUrl object.
     *
     * @param categorizedUrl categorizedUrl object of the received threat.
     */
    public void onUrlThreatReceived(CategorizedUrl categorizedUrl, String threatGuid, String severity) {
        boolean proceed = false;
        // The threat may carry a non-malicious url.
        if (categorizedUrl != null && categorizedUrl.getReason() != null) {
            URLReportingReason reason = categorizedUrl.getReason();
            boolean isMal = reason == URLReportingReason.PHISHING ||
                    reason == URLReportingReason.MALICIOUS ||
                    reason == URLReportingReason.OBJECTIONABLE_CONTENT ||
                    reason == URLReportingReason.BLACKLISTED;
            // Example: reason PHISHING with a null response is rejected, while the same reason
            // with any non-null response proceeds.
            proceed = isMal && categorizedUrl.getResponse() != null;
        }
        if (proceed) {
            // Emits to the notification subject, then to statistics, then saves; none of these
            // steps is skipped once proceed is true.
            threatEvents.urlSubject.onNext(categorizedUrl);
            ((SafeBrowsingStatistics) counters).urlSubject.onNext(categorizedUrl);
            database.saveUrlDetectionEvent(UrlDetectionEventModel.builder()
                    .detectionUrl(categorizedUrl.getUrl())
                    .urlReportingReason(categorizedUrl.getReason())
                    .urlDeviceResponse(categorizedUrl.getResponse())
                    .policyGuid(categorizedUrl.getPolicyGuid())
                    .threatGuid(threatGuid)
                    .severity(severity)
                    .reputationScore(categorizedUrl.getReputationScore())
                    .customerDenyListFeedGuid(categorizedUrl.getCustomerDenyListFeedGuid())
                    .build());
        } else {
            // A null URL, a null or non-malicious reason, or a null response all end here with
            // only a warning.
            logger.warn("{} Received invalid data hence not proceeding ");
        }
    }
}
