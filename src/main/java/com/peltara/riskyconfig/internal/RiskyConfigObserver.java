/*
 * Watches a fixed set of system settings and safe-browsing pause events, and schedules an
 * immediate risky-config task when one of them changes. startObserving registers this observer for
 * each setting's secure URI and, from API 17, its global URI, plus an activity-lifecycle
 * refresher; stopObserving undoes these registrations. On Oreo and above install_non_market_apps
 * is dropped both from the registered URIs and from the names that onChange acts on. A CONFLICT
 * pause records the change time, schedules an immediate task and, when a pause threshold is set,
 * also schedules a delayed persisted one-shot task. Tasks use the params passed to startObserving,
 * or a default-built set before the first call.
 */
package com.peltara.riskyconfig.internal;

import android.app.Application;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.peltara.acron.scheduler.TaskScheduler;
import com.peltara.acron.scheduler.task.TaskExtra;
import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.androidcommons.wrappers.SettingsWrapper;
import com.peltara.bluffdale.enums.SettingState;
import com.peltara.riskyconfig.RiskyConfigParams;
import com.peltara.safebrowsingcore.ListenerManager;
import com.peltara.safebrowsingcore.SafeBrowsingPausedReason;
import com.peltara.safebrowsingcore.SafeBrowsingPausedReasonFactory;
import com.peltara.safebrowsingcore.SafeBrowsingPausedReasonListener;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class RiskyConfigObserver extends ContentObserver implements SafeBrowsingPausedReasonListener {
    public static final Logger logger = LoggerFactory.getLogger(RiskyConfigObserver.class);
    /**
     * Change URIs are matched against these names by their last path segment, so the names must
     * equal the settings' keys.
     */
    public static final LinkedHashSet<String> OBSERVED_SETTINGS = new LinkedHashSet<>(Arrays.asList("install_non_market_apps", "lock_pattern_autolock", "lock_pattern_tactile_feedback_enabled", "lock_pattern_visible_pattern", "adb_enabled", "development_settings_enabled", "enabled_input_methods"));
    /**
     * Kept so that stopObserving can unregister the same instance that startObserving registered.
     */
    public LifecycleRefresher lifecycleCallbacks = null;
    public final Application application;
    public final ContentResolver contentResolver;
    public final RiskyConfigTaskExecutor tasks;
    public RiskyConfigParams params = null;
    public final AndroidVersionUtils versionUtils;
    public final SettingsWrapper settings;
    public final ListenerManager<SafeBrowsingPausedReasonListener> pauseListeners;
    public final VpnStatePrefs vpnPrefs;
    /**
     * Guards the content and lifecycle registrations so that a repeated startObserving does not
     * register them twice.
     */
    public boolean observing = false;

    public void startObserving(RiskyConfigParams riskyConfigParams) {
        // Params and the pause-listener registration are refreshed on every call, including when
        // observation is already running.
        this.params = riskyConfigParams;
        this.pauseListeners.register(this);
        if (!this.observing) {
            // install_non_market_apps is not observed on Oreo and above
            Set<String> secureSettings;
            if (this.versionUtils.isOreoAndAbove()) {
                // A copy is made so that removing the entry never alters the shared static set.
                secureSettings = new LinkedHashSet<>(OBSERVED_SETTINGS);
                secureSettings.remove("install_non_market_apps");
            } else {
                secureSettings = OBSERVED_SETTINGS;
            }
            for (String setting : secureSettings) {
                Uri secureGetUriFor = this.settings.secureGetUriFor(setting);
                logger.getClass();
                // Passing false for descendants means only a change to this exact URI is reported.
                this.contentResolver.registerContentObserver(secureGetUriFor, false, this);
            }
            // From API 17 the same names are watched in the global settings table as well, using
            // the Oreo filtering again.
            if (this.versionUtils.isVersionAndAbove(17)) {
                Set<String> globalSettings;
                if (this.versionUtils.isOreoAndAbove()) {
                    globalSettings = new LinkedHashSet<>(OBSERVED_SETTINGS);
                    globalSettings.remove("install_non_market_apps");
                } else {
                    globalSettings = OBSERVED_SETTINGS;
                }
                for (String setting : globalSettings) {
                    Uri globalGetUriFor = this.settings.globalGetUriFor(setting);
                    logger.getClass();
                    this.contentResolver.registerContentObserver(globalGetUriFor, false, this);
                }
            }
            this.observing = true;
            this.lifecycleCallbacks = new LifecycleRefresher(this);
            this.application.registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
        }
        logger.getClass();
    }

    @Override // android.database.ContentObserver
    public void onChange(boolean z) {
    }

    @Override // android.database.ContentObserver
    public void onChange(boolean z, Uri uri) {
        if (uri != null) {
            Set<String> observedSettings;
            if (this.versionUtils.isOreoAndAbove()) {
                observedSettings = new LinkedHashSet<>(OBSERVED_SETTINGS);
                observedSettings.remove("install_non_market_apps");
            } else {
                observedSettings = OBSERVED_SETTINGS;
            }
            // For example, a URI ending in adb_enabled schedules an immediate task; the secure and
            // global URIs for the same name both match. On Oreo and above a change to
            // install_non_market_apps is ignored.
            if (observedSettings.contains(uri.getLastPathSegment())) {
                logger.getClass();
                this.tasks.scheduleImmediateTask(this.params);
            }
        }
    }

    @Override // com.peltara.safebrowsingcore.SafeBrowsingPausedReasonListener
    public void onPause(SafeBrowsingPausedReason safeBrowsingPausedReason) {
        logger.getClass();
        // Only the CONFLICT reason triggers work; any other reason is only logged.
        if (safeBrowsingPausedReason.equals(SafeBrowsingPausedReason.CONFLICT)) {
            this.vpnPrefs.markVpnStateChanged();
            this.tasks.scheduleImmediateTask(this.params);
            RiskyConfigTaskExecutor executor = this.tasks;
            TaskScheduler scheduler = executor.schedulerProvider.get();
            long pauseThresholdInSeconds = executor.vpnStateTracker.config.pauseThresholdInSeconds();
            // A threshold of 0 means no delayed task. With 300 seconds, the one-shot task gets a
            // minimum latency of 300000 ms and runs with local detection off.
            if (pauseThresholdInSeconds == 0L) {
                executor.logger.getClass();
            } else {
                TaskInfo.Builder builder = new TaskInfo.Builder("RiskyConfig.ONE_SHOT_TASK", RiskyConfigStarterFactory.class).setPersisted(true).setMinLatency(TimeUnit.SECONDS.toMillis(pauseThresholdInSeconds));
                TaskExtra extra = new TaskExtra();
                extra.putBoolean("enable_local_detection", false);
                TaskInfo.Builder builderWithExtras = builder.setExtras(extra);
                scheduler.schedule(executor.taskInfoFactory.build(builderWithExtras));
                executor.logger.getClass();
            }
        }
    }

    @Override // com.peltara.safebrowsingcore.SafeBrowsingPausedReasonListener
    public void onResolve(SafeBrowsingPausedReason safeBrowsingPausedReason) {
        logger.getClass();
        if (safeBrowsingPausedReason.equals(SafeBrowsingPausedReason.CONFLICT)) {
            // Compares the stored state string with the current one, treating a missing entry as
            // the disabled state, and records the change time only when they differ. The immediate
            // task is scheduled either way.
            if (!this.vpnPrefs.preferences.getString("current_external_vpn_state", SettingState.STATE_DISABLED.toString()).equals(this.tasks.currentVpnState().toString())) {
                this.vpnPrefs.markVpnStateChanged();
            }
            this.tasks.scheduleImmediateTask(this.params);
        }
    }

    public void stopObserving() {
        this.observing = false;
        LifecycleRefresher lifecycleCallbacks = this.lifecycleCallbacks;
        if (lifecycleCallbacks != null) {
            this.application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        // One unregister call removes this observer from every settings URI it was registered for.
        this.contentResolver.unregisterContentObserver(this);
        this.pauseListeners.unregister(this);
        logger.getClass();
    }

    public RiskyConfigObserver(Application application) {
        this(application, application.getContentResolver(), new RiskyConfigTaskExecutor(application), new AndroidVersionUtils(), new SettingsWrapper(), SafeBrowsingPausedReasonFactory.Companion.getListenerManagerInstance(), new VpnStatePrefs());
    }

    public RiskyConfigObserver(Application application, ContentResolver contentResolver, RiskyConfigTaskExecutor riskyConfigTaskExecutor, AndroidVersionUtils androidVersionUtils, SettingsWrapper settingsWrapper, ListenerManager<SafeBrowsingPausedReasonListener> listenerManager, VpnStatePrefs vpnStatePrefs) {
        // Change callbacks are delivered on the main thread through this handler.
        super(new Handler(Looper.getMainLooper()));
        this.application = application;
        this.contentResolver = contentResolver;
        this.tasks = riskyConfigTaskExecutor;
        this.params = RiskyConfigParams.builder().build();
        this.versionUtils = androidVersionUtils;
        this.settings = settingsWrapper;
        this.pauseListeners = listenerManager;
        this.vpnPrefs = vpnStatePrefs;
        this.observing = false;
    }

    @Override // android.database.ContentObserver
    public boolean deliverSelfNotifications() {
        return true;
    }
}
