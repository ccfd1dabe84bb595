/*
 * Turns safe browsing pause events into metric paused-reason types and keeps them in the DAO while
 * safe browsing is on. The listener callbacks only push values into subjects. initialize wires
 * those subjects into two pipelines on the background scheduler: one stores a type for each active
 * pause, and the other clears the type for each resolved reason. Storing runs only while both the
 * feature flag and the setting are enabled, and a new value of either restarts the chain through
 * switchMap. getInstance hands out one shared instance.
 */
package com.peltara.safebrowsingcore.pausedreason;

import com.peltara.commonclient.application.ApplicationScope;
import com.peltara.commonclient.concurrency.Background;
import com.peltara.safebrowsingcore.Initializable;
import com.peltara.safebrowsingcore.SafeBrowsingFeatureEnabledListener;
import com.peltara.safebrowsingcore.ListenerManager;
import com.peltara.safebrowsingcore.SafeBrowsingPausedReason;
import com.peltara.safebrowsingcore.SafeBrowsingPausedReasonFactory;
import com.peltara.safebrowsingcore.SafeBrowsingPausedReasonListener;
import com.peltara.safebrowsingcore.SafeBrowsingSetting;
import com.peltara.safebrowsingcore.SafeBrowsingSettingListener;
import com.peltara.safebrowsingcore.internal.SafeBrowsingSettingNotifier;
import com.peltara.safebrowsingcore.SafeBrowsingSettingStore;
import com.peltara.safebrowsingcore.internal.SafeBrowsingSettingStoreImpl;
import com.peltara.safebrowsingcore.internal.db.PausedReasonTypeDao;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.vpncore.OtherLookoutVpnListenerManager;
import com.peltara.vpncore.OtherLookoutVpnListenerManagerFactory;
import com.peltara.vpncore.OtherLookoutVpnRunningListener;

import metrics.SafeBrowsingPausedReason.SafeBrowsingPausedReasonType;
import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

@ApplicationScope
public class SafeBrowsingPausedReasonTypeAggregator implements Initializable,
        SafeBrowsingFeatureEnabledListener, OtherLookoutVpnRunningListener, SafeBrowsingSettingListener<SafeBrowsingSetting>, SafeBrowsingPausedReasonListener {
    private static final String TAG = "[SafeBrowsingPausedReasonTypeAggregator]";

    public final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * These BehaviorSubjects replay their latest value to a new subscriber, so the last event that
     * arrived before initialize is still seen once it subscribes.
     */
    public final BehaviorSubject<Boolean> featureEnabled = BehaviorSubject.create();
    public final BehaviorSubject<SafeBrowsingSetting> settings = BehaviorSubject.create();
    public final BehaviorSubject<SafeBrowsingPausedReason> pausedReasons = BehaviorSubject.create();
    /**
     * A PublishSubject keeps nothing, so resolve events sent before initialize has subscribed are
     * dropped.
     */
    public final PublishSubject<SafeBrowsingPausedReason> resolvedReasons = PublishSubject.create();
    public final BehaviorSubject<Boolean> otherVpnRunning = BehaviorSubject.create();
    public static SafeBrowsingPausedReasonTypeAggregator instance;
    public final SafeBrowsingSettingStore settingStore;
    public final Scheduler scheduler;
    public final PausedReasonTypeDao pausedReasonDao;
    public final OtherLookoutVpnListenerManager otherVpnListenerManager;
    public final ListenerManager<SafeBrowsingSettingListener<SafeBrowsingSetting>> settingListenerManager;
    public final ListenerManager<SafeBrowsingPausedReasonListener> pausedReasonListenerManager;

    public SafeBrowsingPausedReasonTypeAggregator(SafeBrowsingSettingStore settingStore,
                                           @Background Scheduler scheduler,
                                           PausedReasonTypeDao pausedReasonDao,
                                           OtherLookoutVpnListenerManager otherVpnListenerManager,
                                           ListenerManager<SafeBrowsingSettingListener<SafeBrowsingSetting>> settingListenerManager,
                                           ListenerManager<SafeBrowsingPausedReasonListener> pausedReasonListenerManager
    ) {
        this.settingStore = settingStore;
        this.scheduler = scheduler;
        this.pausedReasonDao = pausedReasonDao;
        this.otherVpnListenerManager = otherVpnListenerManager;
        this.settingListenerManager = settingListenerManager;
        this.pausedReasonListenerManager = pausedReasonListenerManager;
    }

    public SafeBrowsingPausedReasonTypeAggregator() {
        this(SafeBrowsingSettingStoreImpl.getInstance(),
                Schedulers.io(),
                new PausedReasonTypeDao(),
                OtherLookoutVpnListenerManagerFactory.Companion.getInstance(),
                SafeBrowsingSettingNotifier.Companion.getInstance(),
                SafeBrowsingPausedReasonFactory.Companion.getListenerManagerInstance());
    }

    /**
     * Synchronized so concurrent first calls create only one instance through the default
     * constructor.
     */
    public static synchronized SafeBrowsingPausedReasonTypeAggregator getInstance() {
        if (instance == null) {
            instance = new SafeBrowsingPausedReasonTypeAggregator();
        }
        return instance;
    }

    /**
     * Resolve the paused reason to metric proto's paused reason
     * @param safeBrowsingPausedReason safebrowsing paused reason
     * @return metric proto's paused reason type
     */
    public final SafeBrowsingPausedReasonType toMetricType(final SafeBrowsingPausedReason safeBrowsingPausedReason) {
        // A CONFLICT reads back whichever conflicting type was stored earlier rather than working
        // it out again. NONE and any reason not listed fall to the default and map to
        // SB_PAUSED_UNKNOWN_REASON.
        switch (safeBrowsingPausedReason) {
            case STRICT_MODE:
                return SafeBrowsingPausedReasonType.SB_PAUSED_PRIVATE_DNS_STRICT_MODE;
            case CONFLICT:
                SafeBrowsingPausedReasonType conflictingReason = pausedReasonDao.getConflictingPausedReasonType();
                // An unknown answer from the DAO is still returned after the warning, so the
                // caller gets SB_PAUSED_UNKNOWN_REASON and no error.
                if (conflictingReason == SafeBrowsingPausedReasonType.SB_PAUSED_UNKNOWN_REASON) {
                    logger.warn("{} No conflicting paused reason type found", TAG);
                }
                return conflictingReason;
            case NO_PRIVATE_IP:
                return SafeBrowsingPausedReasonType.SB_PAUSED_CANNOT_FIND_PRIVATE_IP_ADDRESS;
            case INVALID_LINK_PROPERTIES:
                return SafeBrowsingPausedReasonType.SB_PAUSED_INVALID_LINK_PROPERTIES;
            case PROXY_CONFIGURED:
                return SafeBrowsingPausedReasonType.SB_PAUSED_HTTP_PROXY;
            default:
                return SafeBrowsingPausedReasonType.SB_PAUSED_UNKNOWN_REASON;
        }
    }

    @Override
    public void initialize() {
        // switchMap drops the previous inner chain whenever the feature flag emits again, so
        // turning the feature off stops storing. An error ends this pipeline for good, and later
        // pauses are no longer stored.
        featureEnabled
                .switchMap(this::reasonTypeStream)
                .subscribeOn(scheduler)
                .observeOn(scheduler)
                .subscribe(
                reasonType -> {
                    pausedReasonDao.storeSafeBrowsingPausedReasonType(reasonType);
                },
                error -> logger.error("{} Error while storing safe browsing paused reason type {}",
                        TAG, error));

        // Clear resolved paused reason types from the db
        resolvedReasons
            .map(this::toMetricType)
            .subscribeOn(scheduler)
            .observeOn(scheduler)
            .subscribe(
                    reason -> {
                        // Resolving CONFLICT maps through toMetricType, which looks up the stored
                        // conflicting type, so it clears the Lookout or other VPN type that the
                        // storing pipeline recorded.
                        pausedReasonDao.resolveSafeBrowsingPausedReasonType(reason);
                    },
                    error -> logger.error("{} Error while clearing safe browsing paused reason type {}", TAG, error));
    }

    private Observable<SafeBrowsingPausedReasonType> reasonTypeStream(final Boolean isEnabled) {
        if (isEnabled) {
            // Seeds the settings subject from the store when no setting update has arrived yet;
            // without a value, the map below would wait and nothing would be stored until the
            // first onUpdate.
            if (!settings.hasValue()) {
                settings.onNext(settingStore.get());
            }
        } else {
            // A disabled feature gives a stream that never emits, which the outer switchMap uses
            // to stop the previous chain.
            return Observable.never();
        }
        return settings.map(SafeBrowsingSetting::isEnabled)
                .switchMap(enabled -> {
                    // The same stop applies to the setting: a disabled setting halts storing until
                    // an enabled setting arrives.
                    if (!enabled) return Observable.never();
                    return pausedReasons
                            .switchMap(safeBrowsingPausedReason -> {
                                if (safeBrowsingPausedReason == SafeBrowsingPausedReason.NONE) {
                                    // NONE means nothing is paused, so every stored reason is
                                    // cleared here as a side effect and no type is emitted.
                                    pausedReasonDao.resolveAllPausedReasons();
                                    return Observable.never();
                                }
                                // fetch the conflicting vpn type
                                if (safeBrowsingPausedReason == SafeBrowsingPausedReason.CONFLICT) {
                                    // take(1) uses the latest VPN-running value if one has been
                                    // reported, or waits for the first report. true maps to
                                    // another Lookout VPN running, false to another VPN running.
                                    return otherVpnRunning
                                            .take(1)
                                            .flatMap(isOtherLookoutVpnRunning -> {
                                                SafeBrowsingPausedReasonType reasonType =
                                                        isOtherLookoutVpnRunning ?
                                                                SafeBrowsingPausedReasonType.SB_PAUSED_ANOTHER_LOOKOUT_VPN_RUNNING :
                                                                SafeBrowsingPausedReasonType.SB_PAUSED_ANOTHER_VPN_RUNNING;
                                                return Observable.just(reasonType);
                                            });
                                }

                                // The other reasons map directly. CONFLICT never reaches here, so
                                // the DAO lookup inside toMetricType runs only on the resolve
                                // path.
                                return Observable.just(toMetricType(safeBrowsingPausedReason));
                            });
                });
    }

    @Override
    public void onOtherLookoutVpnRunning(boolean isOtherLookoutVpnRunning) {
        otherVpnRunning.onNext(isOtherLookoutVpnRunning);
    }

    @Override
    public void onSafeBrowsingFeatureEnabled(boolean sbFeatureEnabled) {
        // Registers with all three listener sources on enable and unregisters from them on
        // disable, then publishes the flag in either case.
        if (sbFeatureEnabled) {
            otherVpnListenerManager.register(this);
            settingListenerManager.register(this);
            pausedReasonListenerManager.register(this);
        } else {
            otherVpnListenerManager.unregister(this);
            settingListenerManager.unregister(this);
            pausedReasonListenerManager.unregister(this);
        }
        featureEnabled.onNext(sbFeatureEnabled);
    }

    @Override
    public void onUpdate(SafeBrowsingSetting safeBrowsingSetting) {
        settings.onNext(safeBrowsingSetting);
    }

    @Override
    public void onPause(SafeBrowsingPausedReason safeBrowsingPausedReason) {
        pausedReasons.onNext(safeBrowsingPausedReason);
    }

    @Override
    public void onResolve(SafeBrowsingPausedReason safeBrowsingPausedReason) {
        resolvedReasons.onNext(safeBrowsingPausedReason);
    }
}
