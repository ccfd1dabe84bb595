/*
 * Persists the single Safe Browsing on/off flag in the app's default SharedPreferences and
 * announces changes. get reads the flag and defaults to enabled when it was never written. update
 * writes the flag, stores the first activation time in the statistics object's preferences, and
 * then notifies the observer. Both methods are synchronized on the store, so a read never
 * interleaves with an update.
 */
package com.peltara.safebrowsingcore.internal;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.commonclient.application.ApplicationScope;
import com.peltara.commonclient.preferences.Default;
import com.peltara.commonplatform.Components;
import com.peltara.safebrowsingcore.SafeBrowsingSetting;
import com.peltara.safebrowsingcore.SafeBrowsingSettingStore;
import com.peltara.safebrowsingcore.StatisticsSink;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * Store for enabled/disabled state of Safe Browsing Settings.
 */
@ApplicationScope
public class SafeBrowsingSettingStoreImpl implements SafeBrowsingSettingStore {
    public static final String SAFE_BROWSING_ENABLED_SETTING_KEY = "SafeBrowsingEnabledSettingKey";

    private static final Logger log = LoggerFactory.getLogger(SafeBrowsingSettingStoreImpl.class);
    public final SharedPreferences preferences;
    public final SafeBrowsingStatistics dateStore;
    public final StatisticsSink<SafeBrowsingSetting> settingObserver;

    /**
     * Used when the key is absent, so a store that was never updated reads as enabled.
     */
    public static final Boolean DEFAULT_SAFE_BROWSING_ENABLED = true;
    public static SafeBrowsingSettingStoreImpl instance = null;

    /**
     * Default wiring; the notifier is cast to a raw StatisticsSink to fit the typed parameter.
     */
    public SafeBrowsingSettingStoreImpl() {
        this(PreferenceManager.getDefaultSharedPreferences(Components.from(AndroidCommonsComponent.class).context()),
             SafeBrowsingStatistics.getInstance(),
             (StatisticsSink) SafeBrowsingSettingNotifier.Companion.getInstance()
        );
    }

    public SafeBrowsingSettingStoreImpl(@Default SharedPreferences preferences,
                                 SafeBrowsingStatistics dateStore,
                                 StatisticsSink<SafeBrowsingSetting> settingObserver) {
        this.preferences = preferences;
        this.dateStore = dateStore;
        this.settingObserver = settingObserver;
    }

    public static synchronized SafeBrowsingSettingStore getInstance() {
        if(instance == null) {
            instance = new SafeBrowsingSettingStoreImpl();
        }

        return instance;
    }

    @Override
    public synchronized SafeBrowsingSetting get() {
        return (SafeBrowsingSetting.builder()
                .enabled(preferences.getBoolean(SAFE_BROWSING_ENABLED_SETTING_KEY, DEFAULT_SAFE_BROWSING_ENABLED))
                .build());
    }

    @Override
    public synchronized void update(SafeBrowsingSetting setting) {
        boolean enabled = setting.isEnabled();

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate get already sees the new value.
        preferences.edit().putBoolean(SAFE_BROWSING_ENABLED_SETTING_KEY, enabled).apply();

        if (enabled) {
            // Store the activation date only once
            if (!dateStore.prefs.contains("SafeBrowsingActivatedDate")) {
                SharedPreferences.Editor editor = dateStore.prefs.edit();
                // The timestamp comes from the statistics object's system wrapper; disabling never
                // removes it, so re-enabling keeps the first date.
                editor.putLong("SafeBrowsingActivatedDate", dateStore.systemWrapper.currentTimeMillis());
                editor.apply();
            }
        }

        // Observers are notified on every update, enabled or not, and only after the preference
        // has been written.
        settingObserver.notifyUpdate(setting);
    }
}
