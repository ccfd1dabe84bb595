/*
 * Drives the global VPN state and the lifecycle of the URL listener service. start subscribes to
 * the tunnel state: a Connected tunnel yields Running, while any other non-Connecting state
 * switches to the conflict stream of VpnConflictMonitor; each conflict value becomes, after a
 * randomized delay, a state computed from the permission stream and network conditions. Every
 * result lands in vpnStateHolder. Starting and stopping the service goes through StartServiceTask
 * and StopServiceTask on a single-thread executor. start, stop and restart share the subscriptions
 * composite, the executor and the state holder, so each clears earlier pipelines before adding new
 * ones.
 */
package com.peltara.vpncore.internal;

import static com.peltara.vpncore.VpnPermissionState.PermissionGranted;
import static com.peltara.vpncore.VpnPermissionState.PermissionNotGranted;

import android.content.Context;
import android.content.Intent;

import com.peltara.androidcommons.intent.IntentFactory;
import com.peltara.androidcommons.network.NetworkInfoProvider;
import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.androidcommons.util.NetworkChecker;
import com.peltara.commonclient.application.ApplicationScope;
import com.peltara.net.LuciInterface;
import com.peltara.net.MonitorService;
import com.peltara.net.UrlListenerService;
import com.peltara.net.VpnTunnelStateLocator.VpnTunnelState;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.vpncore.DeviceVpnNetworksPublisher;
import com.peltara.vpncore.DnsPacketHandlerProvider;
import com.peltara.vpncore.VpnPackagesConfig;
import com.peltara.vpncore.VpnPackagesConfigProvider;
import com.peltara.vpncore.VpnPermissionState;
import com.peltara.vpncore.VpnPermissionStateListener;
import com.peltara.vpncore.VpnService;
import com.peltara.vpncore.VpnState;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Action1;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

/**
 * Implementation of the global VPN service. This class manages the internal state of the global VPN.
 */
@ApplicationScope
public final class VpnServiceImpl implements VpnPermissionStateListener, VpnService {
    /**
     * Upper bound of the random delay used when there is no conflict, permission is granted and
     * the VPN is neither running nor in a per-app conflict; e.g. a random value of 0.5 gives 1500
     * ms.
     */
    private static final long permissionDelayMillis = TimeUnit.SECONDS.toMillis(3L);
    /**
     * Base wait when the VPN was running or in a per-app conflict; with the jitter below added,
     * the delay falls between 50 and just under 60 seconds.
     */
    private static final long conflictDelayBaseMillis = TimeUnit.SECONDS.toMillis(50L);
    // Jitter added to the delay for a conflicting VPN
    private static final long conflictDelayJitterMillis = TimeUnit.SECONDS.toMillis(10L);

    /**
     * Public so StartServiceTask and StopServiceTask log through it.
     */
    public static final Logger LOG = LoggerFactory.getLogger(VpnServiceImpl.class);
    public static VpnServiceImpl instance;

    public final Context context;
    private final IntentFactory intentFactory;

    /**
     * Holds the current VpnState; the pipelines, the tasks and restart all write it and read its
     * vpnState field.
     */
    public final VpnStateDaoImpl vpnStateHolder;

    public final VpnPermissionStateDaoImpl permissionStateController;

    private final VpnPermissionRequestController permissionRequestController;

    private final VpnConflictMonitor conflictMonitor;

    public final UrlEventReactor urlEventReactor;

    private final VpnPackagesConfigProvider packagesConfigProvider;

    private final NetworkInfoProvider networkInfoProvider;

    private final AndroidVersionUtils versionUtils;

    /**
     * Fed by onVpnPermissionUpdated; as a PublishSubject it delivers only values emitted after a
     * subscription, and each subscription triggers a permission check through
     * permissionStateStream.
     */
    private final PublishSubject<VpnPermissionState> permissionStateSubject =
            PublishSubject.create();

    /**
     * Bound to startVpnService, so calling it with true submits a StartServiceTask.
     */
    private final Action1<Boolean> permissionRevokeListener;

    /**
     * Runs the delay timer in scheduleStateAfterDelay.
     */
    private final Scheduler scheduler;

    private final NetworkChecker networkChecker;

    private final LuciInterface luciInterface;

    /**
     * Holds the pipelines from start and restart; clearing it unsubscribes them, including any
     * pending delayed state computation.
     */
    private final CompositeSubscription subscriptions = Subscriptions.from();

    /**
     * Recreated whenever null or shut down; every submit here is followed by shutdown, so each
     * task gets a new single-thread executor and still runs after shutdown.
     */
    private ExecutorService executor;

    public final DnsPacketHandlerProvider dnsPacketHandlerProvider;

    private final DeviceVpnNetworksPublisher networksPublisher;

    /**
     * Returns an intent for the URL listener service with the vpn packages list
     *
     * @return {@link Intent} for the URL listener service
     */
    public static Intent buildServiceIntent(final VpnServiceImpl vpnService) {
        // The extras name this package and the MonitorService class, plus one package list chosen
        // below.
        Intent serviceIntent = vpnService.intentFactory.createServiceIntent(UrlListenerService.class);
        serviceIntent.putExtra("package_name_extra", vpnService.context.getPackageName());
        serviceIntent.putExtra("class_name_extra", MonitorService.class.getName());
        VpnPackagesConfig packagesConfig = vpnService.packagesConfigProvider.provideVpnPackagesConfig();

        // A non-empty excluded list wins: e.g. excluded [a] with monitored [b, c] sends only [a]
        // under excluded_packages_extra; an empty excluded list sends the monitored list instead,
        // even when that is empty too.
        String packagesKey =
                packagesConfig.getExcludedPackages().isEmpty()
                        ? "monitored_packages_extra"
                        : "excluded_packages_extra";

        List<String> packagesList =
                "excluded_packages_extra".equals(packagesKey)
                        ? packagesConfig.getExcludedPackages()
                        : packagesConfig.getMonitoredPackages();

        // Setup arrays list for monitored packages
        String[] packagesArray = new String[packagesList.size()];
        packagesArray = packagesList.toArray(packagesArray);

        serviceIntent.putExtra(packagesKey, packagesArray);
        return serviceIntent;
    }

    /**
     * Create the VPN service.
     *
     * @param context application Context
     * @param intentFactory {@link IntentFactory}
     * @param vpnStateHolder {@link VpnStateDaoImpl}
     * @param permissionStateController {@link VpnPermissionStateDaoImpl}.
     * @param permissionRequestController VPN permission controller.
     * @param conflictMonitor {@link VpnConflictMonitor}
     * @param urlEventReactor {@link UrlEventReactor}
     * @param packagesConfigProvider {@link VpnPackagesConfigProvider}
     * @param networkInfoProvider {@link NetworkInfoProvider}
     * @param versionUtils {@link AndroidVersionUtils}
     * @param scheduler scheduler for delayed state computation
     * @param networkChecker {@link NetworkChecker}
     * @param dnsPacketHandlerProvider {@link DnsPacketHandlerProvider}
     * @param luciInterface {@link LuciInterface}
     * @param networksPublisher {@link DeviceVpnNetworksPublisher}
     */
    public VpnServiceImpl(
            final Context context,
            final IntentFactory intentFactory,
            final VpnStateDaoImpl vpnStateHolder,
            final VpnPermissionStateDaoImpl permissionStateController,
            final VpnPermissionRequestController permissionRequestController,
            final VpnConflictMonitor conflictMonitor,
            final UrlEventReactor urlEventReactor,
            final VpnPackagesConfigProvider packagesConfigProvider,
            final NetworkInfoProvider networkInfoProvider,
            final AndroidVersionUtils versionUtils,
            final Scheduler scheduler,
            final NetworkChecker networkChecker,
            final DnsPacketHandlerProvider dnsPacketHandlerProvider,
            final LuciInterface luciInterface,
            final DeviceVpnNetworksPublisher networksPublisher) {
        this.context = context;
        this.intentFactory = intentFactory;
        this.vpnStateHolder = vpnStateHolder;
        this.permissionStateController = permissionStateController;
        this.permissionRequestController = permissionRequestController;
        this.conflictMonitor = conflictMonitor;
        this.urlEventReactor = urlEventReactor;
        this.packagesConfigProvider = packagesConfigProvider;
        this.networkInfoProvider = networkInfoProvider;
        this.versionUtils = versionUtils;
        this.scheduler = scheduler;
        this.networkChecker = networkChecker;
        this.luciInterface = luciInterface;
        // Method reference used wherever this class starts the service: computeVpnState and
        // resolveVpnState.
        this.permissionRevokeListener = this::startVpnService;
        this.dnsPacketHandlerProvider = dnsPacketHandlerProvider;
        this.networksPublisher = networksPublisher;
    }

    @Override
    public void start(boolean requestPermission) {
        LOG.debug("[vpn-service] starting vpn service");
        // Drops pipelines from an earlier start or restart, so only one state pipeline writes
        // vpnStateHolder.
        subscriptions.clear();
        LOG.debug("[vpn-service] registering network callback");
        // Registration clears any earlier callback, so repeated starts do not stack listeners.
        conflictMonitor.registerNetworkCallback();

        // The request controller becomes the permission-revoke listener on the LuciInterface; stop
        // replaces it with null.
        luciInterface.setVpnPermissionRevokeListener(this.permissionRequestController);

        subscriptions.add(
                conflictMonitor
                        .tunnelStateObservable
                        // Ignore intermediate state `Connecting`
                        .filter(vpnTunnelState -> vpnTunnelState != VpnTunnelState.Connecting)
                        .switchMap(
                                value -> {
                                    if (value == VpnTunnelState.Connected) {
                                        // If VPN Tunnel is actually running, the
                                        // conflict state
                                        // is not relevant.
                                        LOG.debug("[vpn-service] VPN tunnel running");
                                        return Observable.just(VpnState.Running);
                                    }

                                    LOG.debug("[vpn-service] VPN tunnel is offline");

                                    // Offline tunnel: each distinct conflict value is mapped to a
                                    // state, and the inner switchMap discards a pending delayed
                                    // computation when the conflict value flips.
                                    return conflictMonitor
                                            .observeConflictState()
                                            .distinctUntilChanged()
                                            .doOnNext(
                                                    it ->
                                                            LOG.debug(
                                                                    "[vpn-service] conflict state changed "
                                                                            + it))
                                            .switchMap(
                                                    conflictPresent ->
                                                            stateForConflict(
                                                                    requestPermission,
                                                                    conflictPresent));
                                })
                        .doOnNext(it -> LOG.debug("[vpn-service] combined state: " + it))
                        .subscribe(
                                vpnStateHolder::setVpnState,
                                ex -> LOG.error("[vpn-service] Error starting VPN", ex)));

        // With per-app deconfliction, a second pipeline stops the URL listener service when a
        // conflict appears while this VPN is still up and not already in a conflicting state.
        if (conflictMonitor.perAppDeconflictionProvider.shouldSupportPerAppVpnDeconfliction()) {
            subscriptions.add(
                    conflictMonitor
                            .observeConflictState()
                            .distinctUntilChanged()
                            .switchMap(this::observeTunnelState)
                            .subscribe(
                                    this::stopVpnService,
                                    (e) ->
                                            LOG.error(
                                                    "[vpn-service] Error while observing high priority VPN")));
        }
    }

    @Override
    public synchronized void restart() {
        LOG.debug("[vpn-service] vpn service restarting!");

        final boolean activeNetworkTypeVpn =
                conflictMonitor.networkInfoProvider.isActiveNetworkTypeVpn();

        LOG.debug("[vpn-service] vpn service active network indicates " + activeNetworkTypeVpn);

        // An active VPN network is treated as a conflict without further checks, and restart ends
        // without stopping anything.
        if (activeNetworkTypeVpn) {
            vpnStateHolder.setVpnState(
                    permissionStateController.getPermissionState() == PermissionGranted
                            ? VpnState.ConflictingAndDisconnected
                            : VpnState.ConflictingAndStopped);
            return;
        }

        boolean requestPermission = false;
        // stop clears the subscriptions, so the pipeline added next is the only one left until
        // start clears it in turn.
        stop();
        // Only a Disconnected tunnel emits, with the value false; other states map to never, so
        // start(false) runs only after the tunnel has gone down.
        subscriptions.add(
                conflictMonitor
                        .tunnelStateObservable
                        .switchMap(
                                value ->
                                        (value == VpnTunnelState.Disconnected
                                                ? Observable.just(false)
                                                : Observable.never()))
                        .subscribe(
                                disconnected -> {
                                    if (!disconnected) {
                                        start(requestPermission);
                                    }
                                },
                                ex -> LOG.error("[vpn-service] Error while restarting vpn", ex)));
    }

    @Override
    public void stop() {
        LOG.debug("[vpn-service] stopVpnService stopping !");
        // Cancels the state pipelines first, so no delayed computation writes a state after
        // stopping.
        subscriptions.clear();
        conflictMonitor.unregisterNetworkCallback();
        luciInterface.setVpnPermissionRevokeListener(null);

        // Captured before the possible update below, so the early-return check uses the state as
        // it was on entry.
        final VpnState currentState = vpnStateHolder.vpnState;

        if (currentState != VpnState.Stopped
                && permissionStateController.getPermissionState()
                        == VpnPermissionState.PermissionNotGranted) {

            vpnStateHolder.setVpnState(VpnState.Stopped);
        }

        // No need to stop the service when the tunnel is already disconnected and the state is idle
        if (conflictMonitor.tunnelStateObservable.toBlocking().first()
                        == VpnTunnelState.Disconnected
                && (currentState == VpnState.Disconnected
                        || currentState == VpnState.Stopped)) {
            return;
        }

        // Otherwise the stop runs on a worker thread, and StopServiceTask sets the final state
        // itself.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }

        executor.submit(new StopServiceTask(this));
        executor.shutdown();
    }

    public Observable<VpnState> scheduleStateAfterDelay(
            final boolean checkPermission, final long delay) {
        LOG.info(
                "[vpn-service] scheduling state computation after "
                        + delay
                        + " millis; current state: "
                        + vpnStateHolder.vpnState);
        // The timer emits 0 once after the delay on the injected scheduler, then flatMap resolves
        // the state; unsubscribing before the delay cancels the computation.
        return Observable.timer(delay, TimeUnit.MILLISECONDS, scheduler)
                .flatMap(it -> resolveVpnState(checkPermission, it));
    }

    private Observable<VpnState> stateForConflict(
            final boolean checkPermission, final Boolean conflict) {
        // A conflict maps straight to a conflicting state, split only by permission, with no
        // delay.
        if (conflict) {
            return Observable.just(
                    permissionStateController.getPermissionState() == PermissionGranted
                            ? VpnState.ConflictingAndDisconnected
                            : VpnState.ConflictingAndStopped);
        }

        VpnState vpnState = vpnStateHolder.vpnState;
        final long delay;
        // One random draw feeds both delay formulas; e.g. 0.25 gives a 750 ms base delay, or 2500
        // + 50000 = 52500 ms in the long-delay branch.
        final double random = new SecureRandom().nextDouble();
        long rawBaseDelay = (long) (random * permissionDelayMillis);

        // Without permission the state is resolved at once, with delay 0.
        if (permissionStateController.getPermissionState() != PermissionGranted) {
            delay = 0L;
        } else if (vpnState == VpnState.Running || VpnState.inConflicting(vpnState)
                && conflictMonitor.perAppDeconflictionProvider
                        .shouldSupportPerAppVpnDeconfliction()) {

            // Here && binds tighter than ||: a Running state alone picks the long delay, while a
            // conflicting state also needs per-app deconfliction support.
            long jitter =
                    (long) (random * conflictDelayJitterMillis);
            delay = jitter + conflictDelayBaseMillis;
        } else {
            // Remaining granted cases wait between 0 and just under 3 seconds.
            delay = rawBaseDelay;
        }
        LOG.info("[vpn-service] evaluating state for conflict - scheduling with delay: " + delay);
        return scheduleStateAfterDelay(checkPermission, delay);
    }

    private VpnState computeVpnState(final VpnPermissionState permissionState) {
        LOG.debug("[vpn-service] computing current VPN state...");

        VpnState vpnState;

        // Checks run in priority order: conflict, missing permission, proxy, strict Private DNS on
        // Pie and above; the first match wins and Disconnected is the fallback.
        if (conflictMonitor.isConflictingVpnActive()) {
            LOG.debug("[vpn-service] conflicting VPN active");

            vpnState =
                    permissionState == PermissionGranted
                            ? VpnState.ConflictingAndDisconnected
                            : VpnState.ConflictingAndStopped;

        } else if (permissionState == PermissionNotGranted) {
            LOG.debug("[vpn-service] vpn permission not granted");
            vpnState = VpnState.Stopped;
        } else if (networkInfoProvider.hasProxy()) {
            LOG.debug("[vpn-service] proxy present");
            vpnState = VpnState.ProxyPresentAndDisconnected;
        } else if (versionUtils.isPieAndAbove()
                && networkInfoProvider.getPrivateDnsMode() == NetworkInfoProvider.PrivateDnsMode.STRICT) {
            LOG.debug("[vpn-service] Private DNS in strict mode");
            vpnState = VpnState.PrivateDnsPresentAndDisconnected;
        } else {
            LOG.debug("[vpn-service] no proxy and vpn permission already granted");

            vpnState = VpnState.Disconnected;
        }

        // Only a Disconnected result with granted permission and an available network starts the
        // service, and it is submitted before the state is returned.
        final boolean startVpnAndRequestPermission =
                vpnState == VpnState.Disconnected
                        && permissionState == PermissionGranted
                        && networkChecker.isNetworkAvailable();

        if (startVpnAndRequestPermission) {
            // Start the VPN service before the state is emitted
            permissionRevokeListener.call(true);
        }

        return vpnState;
    }

    private Observable<VpnState> resolveVpnState(
            final boolean checkPermission, final Long it) {
        Observable<VpnState> vpnStateObservable;

        // Not running: subscribing to the permission stream triggers a permission check, and each
        // permission value is mapped through computeVpnState.
        if (vpnStateHolder.vpnState != VpnState.Running) {
            vpnStateObservable =
                    permissionStateStream(checkPermission)
                            .doOnSubscribe(
                                    () ->
                                            LOG.debug(
                                                    "[vpn-service] permission state subscribed"))
                            .doOnUnsubscribe(
                                    () ->
                                            LOG.debug(
                                                    "[vpn-service] permission state disconnected"))
                            .map(this::computeVpnState);
        } else {
            // The VPN is running: only a revoked permission needs processing.
            final boolean permissionRevoked =
                    permissionStateController.defaultSharedPreferences.getBoolean("vpn_permission_revoked", false);
            permissionStateController.logger.debug(
                    "[vpn-service] vpn permission revoked: " + permissionRevoked);

            // A set revoked flag is handled in order: active network type 4, then third-party VPN
            // networks, then a direct permission query.
            if (permissionRevoked) {
                VpnState vpnState;
                // The raw active network type is compared with 4; a match returns a conflicting
                // state without touching the permission.
                if (networkInfoProvider.getActiveNetworkType() != null
                        && networkInfoProvider.getActiveNetworkType().intValue() == 4) {
                    vpnState =
                            permissionStateController.getPermissionState() == PermissionGranted
                                    ? VpnState.ConflictingAndDisconnected
                                    : VpnState.ConflictingAndStopped;
                    return Observable.just(vpnState);
                }

                if (networksPublisher.shouldPublish() && networksPublisher.hasThirdPartyVpnNetworks()) {
                    LOG.debug("[vpn-service] publishing third party VPN network changes");
                    // Publishes true through the publisher; this path emits no state of its own.
                    networksPublisher.publishVpnNetworkChanges(true);
                } else {
                    // Asks the request controller directly; a refusal stores PermissionNotGranted
                    // and ends in Stopped.
                    if (!permissionRequestController.isPermissionGranted()) {
                        permissionStateController.setPermissionState(PermissionNotGranted);
                        vpnState = VpnState.Stopped;
                        return Observable.just(vpnState);
                    }
                    LOG.debug("[vpn-service] permission still granted, starting VPN service");
                    permissionRevokeListener.call(true);
                }
            }

            // Paths that did not return emit nothing, leaving the Running state in place.
            vpnStateObservable = Observable.never();
        }
        return vpnStateObservable;
    }

    public Observable<VpnPermissionState> permissionStateStream(boolean checkPermission) {
        // Each subscription runs a permission check with this service as the listener; values that
        // reach onVpnPermissionUpdated are what the subject delivers.
        return permissionStateSubject.doOnSubscribe(
                () -> permissionRequestController.checkPermissionAndUpdateVpnState(checkPermission, this));
    }

    @Override
    public void onVpnPermissionUpdated(final VpnPermissionState permissionState) {
        LOG.debug("emitting VPN permission update: " + permissionState);
        permissionStateSubject.onNext(permissionState);
    }

    /**
     * Starts VPN service on background thread
     *
     * @param permissionGranted
     */
    private void startVpnService(final Boolean permissionGranted) {
        // A false argument does nothing.
        if (permissionGranted) {
            LOG.debug("[vpn-service] starting VPN service");

            if (executor == null || executor.isShutdown()) {
                executor = Executors.newSingleThreadExecutor();
            }

            executor.submit(new StartServiceTask(this));
            executor.shutdown();
        }
    }

    private void stopVpnService(final Boolean permissionGranted) {
        // Subscriber of the per-app pipeline: true from observeTunnelState stops the service, and
        // false is ignored.
        if (permissionGranted) {
            LOG.debug("[vpn-service] stopping VPN service");

            if (executor == null || executor.isShutdown()) {
                executor = Executors.newSingleThreadExecutor();
            }

            executor.submit(new StopServiceTask(this));
            executor.shutdown();
        }
    }

    private Observable<Boolean> observeTunnelState(final Boolean conflict) {
        // Reads the current tunnel state with a blocking first(), then emits true when this VPN's
        // state is not conflicting and its tunnel is not Disconnected, otherwise false.
        if (conflict) {
            VpnTunnelState tunnelState =
                    conflictMonitor.tunnelStateObservable.toBlocking().first();

            boolean lookoutVpnAndRunning =
                    !VpnState.inConflicting(vpnStateHolder.vpnState)
                            && tunnelState != VpnTunnelState.Disconnected;

            return Observable.just(lookoutVpnAndRunning);
        } else {
            // No conflict: never emits, so the per-app pipeline stays idle until the conflict
            // value changes.
            return Observable.never();
        }
    }
}
