/*
 * Starts the safe-browsing statistics once, the first time the feature is reported enabled.
 * onSafeBrowsingFeatureEnabled feeds a BehaviorSubject, and initialize() takes its first true
 * value and calls start(). Because only the latest value is replayed, a true followed by false
 * before initialize() does not start anything until true arrives again.
 */
package com.peltara.safebrowsingcore;

import com.peltara.commonclient.application.ApplicationScope;
import com.peltara.safebrowsingcore.internal.SafeBrowsingStatistics;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import rx.subjects.BehaviorSubject;

@ApplicationScope
public class SafeBrowsingPreferencesInitializer implements Initializable, SafeBrowsingFeatureListener {
    public final Logger LOGGER = LoggerFactory.getLogger(SafeBrowsingPreferencesInitializer.class);
    public static SafeBrowsingPreferencesInitializer instance;

    public final BehaviorSubject<Boolean> featureEnabledSubject = BehaviorSubject.create();
    public final SafeBrowsingStatistics preferences;

    /**
     * Uses the shared SafeBrowsingStatistics instance; the other constructor accepts a different
     * instance.
     */
    public SafeBrowsingPreferencesInitializer() {
        this(SafeBrowsingStatistics.getInstance());
    }

    public SafeBrowsingPreferencesInitializer(SafeBrowsingStatistics preferences) {
        this.preferences = preferences;
    }

    public static synchronized SafeBrowsingPreferencesInitializer getInstance() {
        if (instance == null) {
            instance = new SafeBrowsingPreferencesInitializer();
        }
        return instance;
    }

    @Override
    public void initialize() {
        // filter keeps only true values, and take(1) completes the subscription after the first
        // one, so start() runs at most once per initialize() call.
        featureEnabledSubject
                .filter(feature -> feature)
                .take(1)
                .subscribe(feature -> applyPreferences(feature),
                        t -> LOGGER.error("Error while observing feature group changes", t)
                );
    }

    @Override
    public void onSafeBrowsingFeatureEnabled(boolean isEnabled) {
        featureEnabledSubject.onNext(isEnabled);
    }

    private void applyPreferences(Boolean ignore) {
        preferences.start();
    }
}
