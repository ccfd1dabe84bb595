/*
 * Keeps running counts of categorized URLs in SharedPreferences and pushes a snapshot of them to a
 * statistics sink after each URL. start seeds every counter on first run and subscribes recordUrl
 * to urlSubject, so each URL emitted there is recorded. recordUrl raises the lifetime and
 * per-outcome counters, rolls the per-day counters over when the stored day is no longer today,
 * stamps the last-seen times, and then reads the values back into a map for the sink. All state
 * lives in the preferences, so instances sharing the same preferences see the same counts.
 */
package com.peltara.safebrowsingcore.internal;

import android.content.SharedPreferences;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.wrappers.DateUtilsWrapper;
import com.peltara.androidcommons.wrappers.SystemWrapper;
import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse;
import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason;
import com.peltara.commonclient.application.ApplicationScope;
import com.peltara.commonclient.concurrency.Background;
import com.peltara.commonplatform.Components;
import com.peltara.safebrowsingcore.CategorizedUrl;
import com.peltara.safebrowsingcore.SafeBrowsingUsageReporter;
import com.peltara.safebrowsingcore.StatisticsSink;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.vpncore.Prefs;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import rx.Scheduler;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Stores Safe Browsing URL statistics in the supplied SharedPreferences.
 */
@ApplicationScope
public final class SafeBrowsingStatistics implements SafeBrowsingUsageReporter {
    public static final Logger log = LoggerFactory.getLogger(SafeBrowsingStatistics.class);
    /**
     * Keys into the preferences; renaming any of them leaves the values already stored under the
     * old name unread.
     */
    private static final String REPORTING_DO_NOT_ALERT_URLS_COUNTER = "ReportingDoNotAlertUrlsCounter";
    private static final String REPORTING_BAD_URLS_BLOCKED_COUNTER = "ReportingBadUrlsBlockedCounter";
    private static final String REPORTING_BAD_URLS_WARNED_COUNTER = "ReportingBadUrlsWarnedCounter";
    private static final String REPORTING_BAD_URLS_IGNORED_COUNTER = "ReportingBadUrlsIgnoredCounter";
    private static final String REPORTING_SAFE_SCANNED_URLS_COUNTER = "ReportingSafeScannedUrlsCounter";
    private static final String REPORTING_BAD_URLS_COUNTER = "ReportingBadUrlsCounter";
    private static final String REPORTING_URLS_CATEGORIZED_FROM_CACHE_COUNT = "ReportingUrlsCategorizedFromCacheCount";
    private static final String TOTAL_BLACKLISTED_URLS_FOR_THE_DAY = "TotalBlacklistedUrlsForTheDay";
    private static final String TOTAL_OFFENSIVE_URLS_FOR_THE_DAY = "TotalOffensiveUrlsForTheDay";
    private static final String TOTAL_MALICIOUS_URLS_FOR_THE_DAY = "TotalMaliciousUrlsForTheDay";
    private static final String TOTAL_PHISHING_URLS_FOR_THE_DAY = "TotalPhishingUrlsForTheDay";
    private static final String TOTAL_BAD_URLS_FOUND_LAST_DAY = "TotalBadUrlsFoundLastDay";
    private static final String TOTAL_URLS_SCANNED_LAST_DAY = "TotalUrlsScannedLastDay";
    /**
     * Holds the wall-clock millis at which the current day's counters started; start treats its
     * absence as a first run.
     */
    private static final String TODAYS_DATE = "TodaysDate";
    private static final String TOTAL_BAD_URLS_FOR_THE_DAY = "TotalBadUrlsForTheDay";
    private static final String TOTAL_URLS_FOR_THE_DAY = "TotalUrlsForTheDay";
    private static final String TOTAL_BAD_URLS = "TotalBadUrls";
    private static final String TOTAL_URLS = "TotalUrls";
    /**
     * TIMESTAMP is updated for every recorded URL, BLOCKED_TIMESTAMP only when the response is not
     * NONE.
     */
    private static final String TIMESTAMP = "Timestamp";
    private static final String BLOCKED_TIMESTAMP = "BlockedTimestamp";
    private static final String SAFE_BROWSING_ACTIVATED_DATE = "SafeBrowsingActivatedDate";
    /**
     * Reads that follow an apply see the new values at once, because SharedPreferences updates its
     * in-memory map before the asynchronous disk write; the snapshot in recordUrl relies on this.
     */
    public final SharedPreferences prefs;
    public final Scheduler scheduler;

    public final SystemWrapper systemWrapper;
    public final DateUtilsWrapper dateUtils;
    /**
     * URLs pushed in before start subscribes are dropped, since a PublishSubject delivers only to
     * its current subscribers.
     */
    public final PublishSubject<CategorizedUrl> urlSubject = PublishSubject.create();

    /**
     * Set only by getInstance; an instance built through the injecting constructor is a separate
     * object.
     */
    public static SafeBrowsingStatistics instance;
    public final StatisticsSink<Map<String, Long>> statsSink;

    /**
     * Builds its own dependencies: the "SafeBrowsing" preferences file opened with mode 0, the io
     * scheduler, the shared system wrapper and the notifier instance as the sink.
     */
    public SafeBrowsingStatistics() {
        this(Components.from(AndroidCommonsComponent.class).context().getSharedPreferences("SafeBrowsing", 0),
                Schedulers.io(), Components.from(AndroidCommonsComponent.class).systemWrapper(),
                new DateUtilsWrapper(),
                (StatisticsSink) UrlStatsNotifier.Companion.getInstance());
    }

    /**
     * @param prefs SharedPreferences where the stats are persisted.
     * @param scheduler Stats will be updated on the supplied scheduler, defaulted to Schedulers.io().
     * @param systemWrapper Used to get the current time.
     */
    public SafeBrowsingStatistics(@Prefs SharedPreferences prefs,
                                  @Background Scheduler scheduler,
                                  SystemWrapper systemWrapper,
                                  DateUtilsWrapper dateUtils,
                                  StatisticsSink<Map<String, Long>> statsSink) {
        this.prefs = prefs;
        this.scheduler = scheduler;
        this.systemWrapper = systemWrapper;
        this.dateUtils = dateUtils;
        this.statsSink = statsSink;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static SafeBrowsingStatistics getInstance() {
        if (instance == null) {
            instance = new SafeBrowsingStatistics();
        }
        return instance;
    }

    /**
     * A null or empty key is ignored rather than stored, because StringUtils.isEmpty covers both.
     */
    public final void saveCounter(String attribute, long counter) {
        if (StringUtils.isEmpty(attribute)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(attribute, counter);
        editor.apply();
    }

    /**
     * Reads the value, adds one and writes it back; a missing key counts as 0, so the first call
     * stores 1.
     */
    public final void incrementCounter(String attributeName) {
        long counter = prefs.contains(attributeName) ? prefs.getLong(attributeName, 0) : 0;
        counter++;
        saveCounter(attributeName, counter);
    }

    /**
     * Initializes the counters on first run and subscribes to URL updates.
     */
    public final synchronized void start() {
        // On first run only, TODAYS_DATE is written first and every counter is set to zero; later
        // starts keep the stored values. The subscription that follows is made on every call, not
        // just the first.
        if (!prefs.contains(TODAYS_DATE)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(TODAYS_DATE, systemWrapper.currentTimeMillis());
            editor.apply();

            saveCounter(TOTAL_URLS, 0);
            saveCounter(TOTAL_BAD_URLS, 0);
            saveCounter(TOTAL_URLS_FOR_THE_DAY, 0);
            saveCounter(TOTAL_BAD_URLS_FOR_THE_DAY, 0);
            SharedPreferences.Editor timestampEditor = prefs.edit();
            timestampEditor.putLong(TIMESTAMP, 0);
            timestampEditor.putLong(BLOCKED_TIMESTAMP, 0);
            timestampEditor.apply();

            saveCounter(REPORTING_BAD_URLS_COUNTER, 0);
            saveCounter(REPORTING_SAFE_SCANNED_URLS_COUNTER, 0);
            saveCounter(REPORTING_BAD_URLS_BLOCKED_COUNTER, 0);
            saveCounter(REPORTING_BAD_URLS_WARNED_COUNTER, 0);
            saveCounter(REPORTING_BAD_URLS_IGNORED_COUNTER, 0);
            saveCounter(REPORTING_URLS_CATEGORIZED_FROM_CACHE_COUNT, 0);
            saveCounter(SafeBrowsingStatistics.REPORTING_DO_NOT_ALERT_URLS_COUNTER, 0);
        }

        // update url stats
        urlSubject.onBackpressureBuffer()
                .subscribeOn(scheduler)
                .subscribe(this::recordUrl,
                        t -> log.error("[SafeBrowsingPrefs] update url statistics failed", t));
    }

    /**
     * The order of steps matters: lifetime and reporting counters come first, then the day
     * rollover, then the timestamps, and only then the snapshot, so the map sent to the sink
     * already includes this URL.
     */
    public final void recordUrl(CategorizedUrl categorizedUrl) {
        URLDeviceResponse deviceResponse = categorizedUrl.getResponse();
        URLReportingReason reportingReason = categorizedUrl.getReason();

        if (prefs.contains(TOTAL_URLS)) {
            prefs.getLong(TOTAL_URLS, 0);
        }
        // Counts every URL, whatever its response.
        incrementCounter(TOTAL_URLS);

        String reportingField = null;
        // NONE means the URL was let through: a threat reason then goes to the do-not-alert
        // counter, and any other reason to safe-scanned. Every other response counts as bad and
        // goes to BLOCKED for BLOCKED and to WARNED for anything else.
        if (deviceResponse == URLDeviceResponse.NONE) {
            if (reportingReason == URLReportingReason.PHISHING
                    || reportingReason == URLReportingReason.MALICIOUS
                    || reportingReason == URLReportingReason.OBJECTIONABLE_CONTENT
                    || reportingReason == URLReportingReason.BLACKLISTED) {
                reportingField = REPORTING_DO_NOT_ALERT_URLS_COUNTER;
            } else {
                reportingField = REPORTING_SAFE_SCANNED_URLS_COUNTER;
            }
        } else {
            saveCounter(TOTAL_BAD_URLS, prefs.getLong(TOTAL_BAD_URLS, 0) + 1);
            incrementCounter(REPORTING_BAD_URLS_COUNTER);
            if (deviceResponse == URLDeviceResponse.BLOCKED) {
                reportingField = REPORTING_BAD_URLS_BLOCKED_COUNTER;
            } else {
                reportingField = REPORTING_BAD_URLS_WARNED_COUNTER;
            }
        }

        incrementCounter(reportingField);

        // TODAYS_DATE reads as 0 when absent, which is never today, so a recordUrl before start
        // takes the rollover branch and writes the key.
        long todaysDate = prefs.getLong(TODAYS_DATE, 0);
        if (dateUtils.isToday(todaysDate)) {
            // TOTAL_URLS_FOR_THE_DAY counts only NONE responses, so it and
            // TOTAL_BAD_URLS_FOR_THE_DAY split the day's URLs into allowed and bad.
            if (deviceResponse == URLDeviceResponse.NONE) {
                incrementCounter(TOTAL_URLS_FOR_THE_DAY);
                if (prefs.contains(TOTAL_URLS_FOR_THE_DAY)) {
                    prefs.getLong(TOTAL_URLS_FOR_THE_DAY, 0);
                }
            } else {
                incrementCounter(TOTAL_BAD_URLS_FOR_THE_DAY);
            }

            // The reason counters do not depend on the response, so an allowed PHISHING URL still
            // raises the phishing total.
            if (reportingReason == URLReportingReason.PHISHING) {
                incrementCounter(TOTAL_PHISHING_URLS_FOR_THE_DAY);
            } else if (reportingReason == URLReportingReason.MALICIOUS) {
                incrementCounter(TOTAL_MALICIOUS_URLS_FOR_THE_DAY);
            } else if (reportingReason == URLReportingReason.OBJECTIONABLE_CONTENT) {
                incrementCounter(TOTAL_OFFENSIVE_URLS_FOR_THE_DAY);
            } else if (reportingReason == URLReportingReason.BLACKLISTED) {
                incrementCounter(TOTAL_BLACKLISTED_URLS_FOR_THE_DAY);
            }
        } else {
            // On a day change, the stored day's totals move to the last-day keys and the daily
            // counters restart with this URL counted. The stored day may be several days back, and
            // its totals are still labelled last day. Example: 40 allowed and 3 bad are stored,
            // then a blocked PHISHING URL arrives; the result is 40 scanned last day, 3 bad last
            // day, 0 allowed today, 1 bad today, phishing 1 and the other reasons 0.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(TODAYS_DATE, systemWrapper.currentTimeMillis());
            editor.apply();

            saveCounter(TOTAL_URLS_SCANNED_LAST_DAY, prefs.getLong(TOTAL_URLS_FOR_THE_DAY, 0));
            saveCounter(TOTAL_BAD_URLS_FOUND_LAST_DAY, prefs.getLong(TOTAL_BAD_URLS_FOR_THE_DAY, 0));
            saveCounter(TOTAL_URLS_FOR_THE_DAY, deviceResponse == URLDeviceResponse.NONE ? 1 : 0);
            if (deviceResponse == URLDeviceResponse.NONE) {
                saveCounter(TOTAL_BAD_URLS_FOR_THE_DAY, 0);
            } else {
                saveCounter(TOTAL_BAD_URLS_FOR_THE_DAY, 1);
            }

            // All four reason counters are zeroed before one is set, so no reason count carries
            // over from the earlier day.
            saveCounter(TOTAL_PHISHING_URLS_FOR_THE_DAY, 0);
            saveCounter(TOTAL_MALICIOUS_URLS_FOR_THE_DAY, 0);
            saveCounter(TOTAL_OFFENSIVE_URLS_FOR_THE_DAY, 0);
            saveCounter(TOTAL_BLACKLISTED_URLS_FOR_THE_DAY, 0);
            if (reportingReason == URLReportingReason.PHISHING) {
                saveCounter(TOTAL_PHISHING_URLS_FOR_THE_DAY, 1);
            } else if (reportingReason == URLReportingReason.MALICIOUS) {
                saveCounter(TOTAL_MALICIOUS_URLS_FOR_THE_DAY, 1);
            } else if (reportingReason == URLReportingReason.OBJECTIONABLE_CONTENT) {
                saveCounter(TOTAL_OFFENSIVE_URLS_FOR_THE_DAY, 1);
            } else if (reportingReason == URLReportingReason.BLACKLISTED) {
                saveCounter(TOTAL_BLACKLISTED_URLS_FOR_THE_DAY, 1);
            }
        }

        // One clock reading stamps both keys.
        long currentTimeMillis = systemWrapper.currentTimeMillis();
        boolean isAllowed = deviceResponse == URLDeviceResponse.NONE;
        SharedPreferences.Editor timestampEditor = prefs.edit();
        timestampEditor.putLong(TIMESTAMP, currentTimeMillis);
        if (!isAllowed) {
            timestampEditor.putLong(BLOCKED_TIMESTAMP, currentTimeMillis);
        }
        timestampEditor.apply();

        HashMap<String, Long> stats;
        // The snapshot is built from the stored values rather than from locals.
        if (prefs != null) {
            stats = new HashMap<String, Long>();
            stats.put(TOTAL_URLS, prefs.getLong(TOTAL_URLS, 0));
            stats.put(TOTAL_BAD_URLS, prefs.getLong(TOTAL_BAD_URLS, 0));

            long timestamp = prefs.getLong(TIMESTAMP, 0);
            // TIMESTAMP was just set to now, so this normally takes the first branch. The else
            // branch reports the stored daily counts as last-day values and today's counts as
            // zero. In that branch, bad-last-day comes from the daily bad count when that is
            // nonzero and from the stored last-day value otherwise; for example a daily count of 0
            // with a stored 5 reports 5.
            if (dateUtils.isToday(timestamp)) {
                stats.put(TOTAL_URLS_FOR_THE_DAY, prefs.getLong(TOTAL_URLS_FOR_THE_DAY, 0));
                stats.put(TOTAL_BAD_URLS_FOR_THE_DAY, prefs.getLong(TOTAL_BAD_URLS_FOR_THE_DAY, 0));
                stats.put(TOTAL_PHISHING_URLS_FOR_THE_DAY, prefs.getLong(TOTAL_PHISHING_URLS_FOR_THE_DAY, 0));
                stats.put(TOTAL_MALICIOUS_URLS_FOR_THE_DAY, prefs.getLong(TOTAL_MALICIOUS_URLS_FOR_THE_DAY, 0));
                stats.put(TOTAL_OFFENSIVE_URLS_FOR_THE_DAY, prefs.getLong(TOTAL_OFFENSIVE_URLS_FOR_THE_DAY, 0));
                stats.put(TOTAL_BLACKLISTED_URLS_FOR_THE_DAY, prefs.getLong(TOTAL_BLACKLISTED_URLS_FOR_THE_DAY, 0));
                stats.put(TOTAL_URLS_SCANNED_LAST_DAY, prefs.getLong(TOTAL_URLS_SCANNED_LAST_DAY, 0));
                stats.put(TOTAL_BAD_URLS_FOUND_LAST_DAY, prefs.getLong(TOTAL_BAD_URLS_FOUND_LAST_DAY, 0));
            } else {
                stats.put(TOTAL_URLS_SCANNED_LAST_DAY, prefs.getLong(TOTAL_URLS_FOR_THE_DAY, 0));
                long counter = prefs.getLong(TOTAL_BAD_URLS_FOR_THE_DAY, 0);
                if (counter != 0) {
                    stats.put(TOTAL_BAD_URLS_FOUND_LAST_DAY, prefs.getLong(TOTAL_BAD_URLS_FOR_THE_DAY, 0));
                } else {
                    stats.put(TOTAL_BAD_URLS_FOUND_LAST_DAY, prefs.getLong(TOTAL_BAD_URLS_FOUND_LAST_DAY, 0));
                }
                stats.put(TOTAL_URLS_FOR_THE_DAY, 0L);
                stats.put(TOTAL_BAD_URLS_FOR_THE_DAY, 0L);
                stats.put(TOTAL_PHISHING_URLS_FOR_THE_DAY, 0L);
                stats.put(TOTAL_MALICIOUS_URLS_FOR_THE_DAY, 0L);
                stats.put(TOTAL_OFFENSIVE_URLS_FOR_THE_DAY, 0L);
                stats.put(TOTAL_BLACKLISTED_URLS_FOR_THE_DAY, 0L);
            }
            stats.put(TIMESTAMP, timestamp);
            stats.put(BLOCKED_TIMESTAMP, prefs.getLong(BLOCKED_TIMESTAMP, 0));
            stats.put(SAFE_BROWSING_ACTIVATED_DATE, prefs.getLong(SAFE_BROWSING_ACTIVATED_DATE, 0));
        } else {
            stats = null;
        }
        // The sink gets a new map on every call; it gets null only when prefs is null.
        statsSink.notifyUpdate(stats);
    }
}
