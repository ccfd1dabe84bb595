/*
 * Turns listener callbacks into Rx subjects, then combines them to decide when the safe-browsing
 * VPN runs and what device settings get reported. Callbacks push feature, VPN, PCP enforcement,
 * permission, setting, upgrade and operating-mode values into BehaviorSubjects, and network
 * changes into a PublishSubject. initialize() subscribes pipelines on the injected scheduler that
 * do four things: start or stop the VPN, send DeviceSettingsUpdate events through the metron
 * sender, handle network changes, and restart the VPN on operating-mode pulses. Most pipelines
 * emit nothing until featureEnabled and vpnEnabled are both true, because a false value switches
 * to never(). Each call to initialize() adds another full set of subscriptions.
 */
package com.peltara.safebrowsingcore;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.network.ActiveNetworkInfo;
import com.peltara.androidcommons.util.DateUtils;
import com.peltara.androidcommons.util.UuidUtils;
import com.peltara.androidcommons.wrappers.SystemWrapper;
import com.peltara.commonclient.application.ApplicationScope;
import com.peltara.commonclient.concurrency.Background;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.metronclient.MetronEventSender;
import com.peltara.metronclient.MetronSenderComponent;
import com.peltara.safebrowsingcore.internal.NetworkChangeMonitor;
import com.peltara.safebrowsingcore.internal.SafeBrowsingSettingNotifier;
import com.peltara.safebrowsingcore.pausedreason.SafeBrowsingPausedReasonPublisher;
import com.peltara.settings.events.DeviceSettingsUpdate;
import com.peltara.settings.events.device.PcpSettings;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.vpncore.DeviceVpnNetworksPublisher;
import com.peltara.vpncore.DeviceVpnNetworksPublisherFactory;
import com.peltara.vpncore.VpnPermissionState;
import com.peltara.vpncore.VpnPermissionStateDao;
import com.peltara.vpncore.VpnPermissionStateDaoFactory;
import com.peltara.vpncore.VpnPermissionStateListener;
import com.peltara.vpncore.VpnPermissionStateListenerManager;
import com.peltara.vpncore.VpnPermissionStateListenerManagerFactory;
import com.peltara.vpncore.VpnService;
import com.peltara.vpncore.VpnSourceProvider;
import com.peltara.vpncore.VpnSourceProviderFactory;
import com.peltara.vpncore.internal.VpnServiceFactory;

import java.util.Date;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Action0;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

@ApplicationScope
public class SafeBrowsingInitializer implements Initializable, SafeBrowsingFeatureListener,
        SafeBrowsingVpnFeatureListener, PcpEnforcementFeatureListener, VpnPermissionStateListener,
        PcpEnforcementListener, PcpModeListener, SafeBrowsingSettingListener<SafeBrowsingSetting>, ActiveNetworkListener {
    private static final String TAG = "[SafeBrowsingInitializer]";
    public static final Logger LOGGER = LoggerFactory.getLogger(SafeBrowsingInitializer.class);

    /**
     * Assigned only by getInstance(); the constructor stays public, so other instances can still
     * be created directly.
     */
    public static SafeBrowsingInitializer instance;

    @NonNull public final VpnService vpnService;
    @NonNull public final SafeBrowsingSettingStore settingStore;
    @NonNull public final Scheduler scheduler;
    @NonNull public final VpnSourceProvider vpnSourceProvider;
    @NonNull public final VpnPermissionStateDao vpnPermissionStateDao;
    @NonNull public final SafeBrowsingPausedReasonPublisher pausedReasonPublisher;
    @NonNull public final SafeBrowsingConfigurationProvider configurationProvider;
    @NonNull public final DeviceVpnNetworksPublisher vpnNetworksPublisher;
    @NonNull public final VpnPermissionStateListenerManager vpnPermissionStateListenerManager;
    /**
     * Each BehaviorSubject replays its latest value, so values pushed through the listener methods
     * before initialize() still reach the pipelines.
     */
    @NonNull public final BehaviorSubject<Boolean> featureEnabled = BehaviorSubject.create();
    @NonNull public final BehaviorSubject<Boolean> vpnEnabled = BehaviorSubject.create();
    @NonNull public final BehaviorSubject<Boolean> pcpEnforcementEnabled = BehaviorSubject.create();
    @NonNull public final BehaviorSubject<VpnPermissionState> vpnPermissionState = BehaviorSubject.create();
    @NonNull public final BehaviorSubject<Boolean> upgrade = BehaviorSubject.create();
    /**
     * Carries null values as pulses. Once a pulse has been pushed, each new subscription, for
     * example after vpnEnabled flips back to true, receives that pulse again.
     */
    @NonNull public final BehaviorSubject<Void> pcpOperatingMode = BehaviorSubject.create();
    @NonNull public final BehaviorSubject<SafeBrowsingSetting> setting = BehaviorSubject.create();
    /**
     * Unlike the other subjects this one does not replay, so only network changes pushed after the
     * pipeline has subscribed are seen.
     */
    @NonNull public final PublishSubject<ActiveNetworkInfo> networkChanges = PublishSubject.create();
    @NonNull public final MetronEventSender metronEventSender;
    @NonNull public final UuidUtils uuidUtils;
    @NonNull public final SystemWrapper systemWrapper;
    @NonNull public final NetworkChangeMonitor networkMonitor;
    @NonNull public final ListenerManager<SafeBrowsingSettingListener<SafeBrowsingSetting>> metronSettingUpdateNotifier;

    public SafeBrowsingInitializer(@NonNull VpnService vpnService, @NonNull SafeBrowsingSettingStore settingStore,
            @NonNull @Background Scheduler scheduler, @NonNull VpnSourceProvider vpnSourceProvider, @NonNull SystemWrapper systemWrapper,
            @NonNull UuidUtils uuidUtils, @NonNull MetronEventSender metronEventSender,
            @NonNull NetworkChangeMonitor networkMonitor,@NonNull VpnPermissionStateDao vpnPermissionStateDao,
            @NonNull SafeBrowsingPausedReasonPublisher pausedReasonPublisher, @NonNull SafeBrowsingConfigurationProvider configurationProvider,
            @NonNull DeviceVpnNetworksPublisher vpnNetworksPublisher, @NonNull VpnPermissionStateListenerManager vpnPermissionStateListenerManager,
            @NonNull ListenerManager<SafeBrowsingSettingListener<SafeBrowsingSetting>> metronSettingUpdateNotifier) {
        this.vpnService = vpnService;
        this.settingStore = settingStore;
        this.scheduler = scheduler;
        this.vpnSourceProvider = vpnSourceProvider;
        this.systemWrapper = systemWrapper;
        this.uuidUtils = uuidUtils;
        this.metronEventSender = metronEventSender;
        this.networkMonitor = networkMonitor;
        this.vpnPermissionStateDao = vpnPermissionStateDao;
        this.pausedReasonPublisher = pausedReasonPublisher;
        this.configurationProvider = configurationProvider;
        this.vpnNetworksPublisher = vpnNetworksPublisher;
        this.vpnPermissionStateListenerManager = vpnPermissionStateListenerManager;
        this.metronSettingUpdateNotifier = metronSettingUpdateNotifier;
    }

    /**
     * Yields operating-mode pulses only while both the argument and the current setting are
     * enabled. Because of switchMap, turning the setting off drops the pulse subscription at once.
     */
    private Observable<Void> pcpModeObservable(final Boolean enabled) {
        if (!enabled) {
            return Observable.never();
        }
        // If no setting has been pushed yet, seeds the subject from the store so that the map
        // below has a value to start from.
        if (!setting.hasValue()) {
            setting.onNext(settingStore.get());
        }
        return setting.map(SafeBrowsingSetting::isEnabled)
                .switchMap(isEnabled -> !isEnabled ? Observable.<Void>never() : pcpOperatingMode);
    }

    /**
     * Registers this instance with the network monitor while the setting is enabled and
     * unregisters it when the setting turns off. doOnUnsubscribe also unregisters it when an outer
     * switchMap drops this stream, for example after vpnEnabled becomes false.
     */
    private Observable<ActiveNetworkInfo> networkMonitoringObservable(final Boolean enabled) {
        if (!enabled) {
            return Observable.never();
        }
        if (!setting.hasValue()) {
            setting.onNext(settingStore.get());
        }
        return setting.map(SafeBrowsingSetting::isEnabled).switchMap(isEnabled -> {
            if (isEnabled) {
                networkMonitor.registerListener(this);
                return networkChanges;
            }
            networkMonitor.unregister();
            return Observable.<ActiveNetworkInfo>never();
        }).doOnUnsubscribe(networkMonitor::unregister);
    }

    /**
     * A true argument counts as enabled no matter what the setting says; otherwise the setting
     * decides. The result is true only while that value is true and the permission is
     * PermissionGranted. For example, with enforcement false, the setting enabled and permission
     * PermissionRequested, it emits false.
     */
    private Observable<Boolean> permissionGrantedObservable(final Boolean enabled) {
        Observable<Boolean> enabledObservable;
        if (enabled) {
            enabledObservable = Observable.just(true);
        } else {
            if (!setting.hasValue()) {
                setting.onNext(settingStore.get());
            }
            enabledObservable = setting.map(SafeBrowsingSetting::isEnabled);
        }
        // Seeds the permission subject from the DAO the first time, so combineLatest does not wait
        // for a listener callback.
        if (!vpnPermissionState.hasValue()) {
            vpnPermissionState.onNext(vpnPermissionStateDao.getPermissionState());
        }
        return Observable.combineLatest(enabledObservable,
                vpnPermissionState.map(permissionState -> permissionState == VpnPermissionState.PermissionGranted),
                (enbl, permGranted) -> enbl && permGranted);
    }

    /**
     * Lazily builds the singleton from component lookups and factories. synchronized ensures
     * concurrent first calls create only one instance.
     */
    @NonNull
    public synchronized static SafeBrowsingInitializer getInstance() {
        if (instance == null) {
            Context context = Components.from(AndroidComponent.class).context();
            PreferenceManager.getDefaultSharedPreferences(context);
            instance = new SafeBrowsingInitializer(VpnServiceFactory.Companion.getInstance(),
                    Components.from(SafeBrowsingCoreComponent.class).safeBrowsingSettingStore(), Schedulers.io(),
                    VpnSourceProviderFactory.Companion.getInstance(),
                    Components.from(AndroidCommonsComponent.class).systemWrapper(), new UuidUtils(),
                    Components.from(MetronSenderComponent.class).metronEventSender(),
                    new NetworkChangeMonitor(context),
                    VpnPermissionStateDaoFactory.Companion.getInstance(PreferenceManager.getDefaultSharedPreferences(context)),
                    SafeBrowsingPausedReasonFactory.Companion.getPublisherInstance(),
                    Components.from(SafeBrowsingCoreComponent.class).safeBrowsingConfigurationProvider(),
                    DeviceVpnNetworksPublisherFactory.Companion.getInstance(),
                    VpnPermissionStateListenerManagerFactory.Companion.getInstance(),
                    SafeBrowsingSettingNotifier.Companion.getInstance());
        }
        return instance;
    }

    /**
     * Same combination as permissionGrantedObservable; vpnStateObservable feeds its result into
     * permissionResolvedObservable.
     */
    private Observable<Boolean> vpnActiveObservable(final Boolean enabled) {
        Observable<Boolean> enabledObservable;
        if (enabled) {
            enabledObservable = Observable.just(true);
        } else {
            if (!setting.hasValue()) {
                setting.onNext(settingStore.get());
            }
            enabledObservable = setting.map(SafeBrowsingSetting::isEnabled);
        }
        if (!vpnPermissionState.hasValue()) {
            vpnPermissionState.onNext(vpnPermissionStateDao.getPermissionState());
        }
        return Observable.combineLatest(enabledObservable,
                vpnPermissionState.map(permissionState -> permissionState == VpnPermissionState.PermissionGranted),
                (enbl, permGranted) -> enbl && permGranted);
    }

    /**
     * true passes straight through. For false, the result waits on the permission state: while it
     * is PermissionInit or PermissionRequested nothing is emitted, so the last VPN decision
     * stands; any other state emits false. Each later permission change re-evaluates this.
     */
    private Observable<Boolean> permissionResolvedObservable(Boolean enabled) {
        if (enabled) {
            return Observable.just(true);
        }
        if (!vpnPermissionState.hasValue()) {
            vpnPermissionState.onNext(vpnPermissionStateDao.getPermissionState());
        }
        return vpnPermissionState.switchMap(permissionState ->
                permissionState == VpnPermissionState.PermissionInit
                        || permissionState == VpnPermissionState.PermissionRequested
                        ? Observable.<Boolean>never() : Observable.just(false));
    }

    @NonNull
    public final DeviceSettingsUpdate buildSettingsUpdate(boolean isUnderDnsPcp) {
        // The first PcpSettings flag is true if either isUnderDnsPcp or the stored setting is
        // enabled; the third is true only when isUnderDnsPcp is true and secure DNS is in use; the
        // fourth is always false. For example, false with the setting enabled gives (true, false,
        // false, false).
        final DeviceSettingsUpdate.Builder builderUpdateSettings = new DeviceSettingsUpdate.Builder();
        builderUpdateSettings
                .pcp_settings(new PcpSettings(
                        isUnderDnsPcp || settingStore.get().isEnabled(),
                        isUnderDnsPcp,
                        isUnderDnsPcp && configurationProvider.usesSecureDns(),
                        false))
                .timestamp(DateUtils.dateToISO8601(new Date(systemWrapper.currentTimeMillis())))
                .trace_id(uuidUtils.getRandomUuid());
        return builderUpdateSettings.build();
    }

    /**
     * On each operating-mode pulse that passes pcpModeObservable, restarts the VPN and sends an
     * update. Its flag is read at that moment from the stored setting and the DAO, not from the
     * subjects.
     */
    public final void reportUsage() {
        featureEnabled.switchMap(enabled -> !enabled ? Observable.<Void>never() : vpnEnabled.switchMap(this::pcpModeObservable))
                .observeOn(scheduler)
                .subscribeOn(scheduler)
                .subscribe(action -> {
                    vpnService.restart();
                    metronEventSender.send(buildSettingsUpdate(settingStore.get().isEnabled() &&
                            vpnPermissionStateDao.getPermissionState() == VpnPermissionState.PermissionGranted));
                }, error -> LOGGER.error("{} Error while Send SafeBrowsingUsage. {}", TAG, error));
    }

    public final void handleActiveNetworkChange(final ActiveNetworkInfo networkInfo) {
        // A connected network whose type is 4 skips the address and DNS checks. getNetworkType()
        // is boxed, so the null check must come before the comparison, which unboxes it.
        final boolean isEthernet = networkInfo.getNetworkType() != null && networkInfo.getNetworkType() == 4 && networkInfo.getConnected();
        // Otherwise the network needs an IPv4 or IPv6 address, at least one DNS server, and a
        // connected state.
        final boolean hasNetworkConnectivity = (networkInfo.hasIpv4Address() || networkInfo.hasIpv6Address()) &&
                !networkInfo.getDnsServers().isEmpty() && networkInfo.getConnected();

        // With neither condition met, the invalid-link pause is published and the VPN is stopped.
        if (!isEthernet && !hasNetworkConnectivity) {
            LOGGER.warn("{} Underlying network changed but no IP addresses/DNS servers/No connectivity," +
                    " stopping VPN service, network info: {}", TAG, networkInfo);
            pausedReasonPublisher.notifyPaused(SafeBrowsingPausedReason.INVALID_LINK_PROPERTIES);
            vpnService.stop();
        } else {
            // A proxy only changes the reported pause reason; the VPN is still restarted below.
            if (networkInfo.getHasProxy()) {
                pausedReasonPublisher.notifyPaused(SafeBrowsingPausedReason.PROXY_CONFIGURED);
            } else {
                pausedReasonPublisher.notifyResolve(SafeBrowsingPausedReason.PROXY_CONFIGURED);
            }
            pausedReasonPublisher.notifyResolve(SafeBrowsingPausedReason.INVALID_LINK_PROPERTIES);
            vpnService.restart();
        }
    }

    /**
     * Emits the permissionGrantedObservable result only while both featureEnabled and vpnEnabled
     * are true. When either turns false it switches to never(), so it emits no false and the last
     * value stands.
     */
    public final Observable<Boolean> safeBrowsingSettingsObservable() {
        return featureEnabled.switchMap(enabled -> {
            if (!enabled) {
                return Observable.<Boolean>never();
            }
            return vpnEnabled.switchMap(vpnEnabled -> {
                if (!vpnEnabled) {
                    return Observable.<Boolean>never();
                }
                return pcpEnforcementEnabled.switchMap(this::permissionGrantedObservable);
            });
        });
    }

    /**
     * Waits for an upgrade value of true, then sends one update built from the first settings
     * value; take(1) ends the subscription after that.
     */
    public final void sendSettingsOnUpgrade() {
        upgrade.filter(enabled -> enabled == true)
                .flatMap(action -> safeBrowsingSettingsObservable())
                .take(1)
                .subscribeOn(scheduler)
                .observeOn(scheduler)
                .subscribe(enabled -> metronEventSender.send(buildSettingsUpdate(enabled)),
                        error -> LOGGER.error("{} SafeBrowsing setting error: ", TAG, error));
    }

    /**
     * Unlike safeBrowsingSettingsObservable, this emits false when the feature or VPN flag is
     * false, so the subscriber in initialize() can stop the VPN.
     */
    public final Observable<Boolean> vpnStateObservable() {
        return featureEnabled.switchMap(enabled -> !enabled ? Observable.just(false)
                : vpnEnabled.switchMap(vpnEnabled -> !vpnEnabled ? Observable.just(false)
                        : pcpEnforcementEnabled.switchMap(this::vpnActiveObservable).switchMap(this::permissionResolvedObservable)));
    }

    @Override
    public void initialize() {
        Action0 startVpn = () -> {
            vpnSourceProvider.add(VpnSourceProvider.VpnSource.SAFE_BROWSING);
            vpnService.start(false);
        };

        // Removes the safe-browsing source and stops the VPN only when no other source is still
        // active.
        Action0 safeStopVpn = () -> {
            vpnSourceProvider.remove(VpnSourceProvider.VpnSource.SAFE_BROWSING);
            if (!vpnSourceProvider.hasActiveVpnSource()) {
                vpnService.stop();
            } else {
                vpnSourceProvider.containsVpnSource(VpnSourceProvider.VpnSource.SAFE_BROWSING);
                vpnSourceProvider.containsVpnSource(VpnSourceProvider.VpnSource.QUARANTINE);
            }
        };

        // distinctUntilChanged makes start and stop run only when the decision actually changes,
        // not on every re-emission of the same value.
        vpnStateObservable()
                .distinctUntilChanged()
                .subscribeOn(scheduler)
                .observeOn(scheduler)
                .subscribe(vpnState -> {
                    if (vpnState) {
                        startVpn.call();
                    } else {
                        safeStopVpn.call();
                    }
                }, error -> LOGGER.error("{} Error while starting/stopping VPN {}", TAG, error));

        safeBrowsingSettingsObservable()
                .map(this::buildSettingsUpdate)
                .distinctUntilChanged((s1, s2) -> s1.pcp_settings.equals(s2.pcp_settings))
                .subscribeOn(scheduler)
                .observeOn(scheduler)
                .subscribe(deviceSettingsUpdate -> metronEventSender.send(deviceSettingsUpdate),
                        error -> LOGGER.error("{} Error on safeBrowsingSettingsObservable: ", TAG, error));

        sendSettingsOnUpgrade();

        // Network changes flow only while the feature and VPN flags are true and the setting is
        // enabled; see networkMonitoringObservable.
        featureEnabled.switchMap(enabled -> !enabled ? Observable.<ActiveNetworkInfo>never() : vpnEnabled.switchMap(this::networkMonitoringObservable))
                .map(networkInfo -> {
                    // This runs before distinctUntilChanged, so VPN network changes are published
                    // even for a repeated ActiveNetworkInfo that is dropped afterwards.
                    if (networkInfo.getNetworkType() != null && networkInfo.getNetworkType() != 4) {
                        vpnNetworksPublisher.publishVpnNetworkChanges();
                    }
                    return networkInfo;
                })
                .distinctUntilChanged()
                .subscribeOn(scheduler)
                .observeOn(scheduler)
                .subscribe(this::handleActiveNetworkChange,
                        error -> LOGGER.error("{} Error while starting/stopping VPN", TAG, error));

        reportUsage();
    }

    @Override
    public void onActiveNetworkChange(ActiveNetworkInfo networkInfo) {
        networkChanges.onNext(networkInfo);
    }

    @Override
    public void onPcpEnforcementEnabled(boolean enabled) {
        pcpEnforcementEnabled.onNext(enabled);
    }

    @Override
    public void onPcpOperatingModeChanged() {
        // Pushes a null pulse; only the fact that a value arrived matters downstream.
        pcpOperatingMode.onNext(null);
    }

    @Override
    public void onSafeBrowsingFeatureEnabled(boolean isEnabled) {
        // Listens for permission and setting updates only while the feature is enabled.
        // Registration happens before the subject is updated, so pipelines woken by this value can
        // already receive those callbacks.
        if (isEnabled) {
            vpnPermissionStateListenerManager.register(this);
            metronSettingUpdateNotifier.register(this);
        } else {
            vpnPermissionStateListenerManager.unregister(this);
            metronSettingUpdateNotifier.unregister(this);
        }
        featureEnabled.onNext(isEnabled);
    }

    @Override
    public void onSafeBrowsingVpnEnabled(boolean enabled) {
        vpnEnabled.onNext(enabled);
    }

    @Override
    public void onUpdate(SafeBrowsingSetting update) {
        setting.onNext(update);
    }

    @Override
    public void onUpgrade(boolean enabled) {
        upgrade.onNext(enabled);
    }

    @Override
    public void onVpnPermissionUpdated(VpnPermissionState permissionState) {
        vpnPermissionState.onNext(permissionState);
    }

}
