/*
 * Holds the library's shared collaborators in one process-wide instance, filled by initialize and
 * read through getters that throw until setup is done. Initialization registers the module for
 * config updates and starts the state machine with the given listener. A config update becomes a
 * device_config_update intent queued to NetworkSecurityService. stop cancels the periodic probing
 * and captive-portal tasks, disables the connectivity receiver, unregisters any network callback,
 * clears the running flag and shuts down the dispatcher.
 */
package com.peltara.networksecurity.internal;

import android.content.Context;
import android.content.Intent;

import com.peltara.networksecurity.NetworkSecurityEventPublisher;
import com.peltara.networksecurity.android.AndroidComponentRegistry;
import com.peltara.networksecurity.deviceconfig.MitmConfig;
import com.peltara.networksecurity.deviceconfig.MitmConfigProvider;
import com.peltara.networksecurity.network.ConnectivityHelper;
import com.peltara.networksecurity.network.ConnectivityReceiver;
import com.peltara.networksecurity.network.ConnectivityStateTracker;
import com.peltara.networksecurity.network.NetworkCallbackMonitor;
import com.peltara.networksecurity.network.NetworkStateListener;
import com.peltara.networksecurity.network.NetworkStateMachine;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import net.jcip.annotations.ThreadSafe;

/**
 * Container for statically instantiated values that are used by components of this library.
 */
@ThreadSafe
public final class NetworkSecurityModule implements MitmConfigProvider.UpdateListener {

    public static final NetworkSecurityModule INSTANCE = new NetworkSecurityModule();

    public static final Logger LOG = LoggerFactory.getLogger(NetworkSecurityModule.class);

    public Context context;
    public NetworkSecurityEventPublisher eventPublisher;
    public MitmConfigProvider configProvider;
    public AndroidComponentRegistry androidComponentRegistry;
    public ServiceDispatcher serviceLauncher;
    public NetworkChangeHandler probingScheduler;
    public CaptivePortalScheduler captivePortalScheduler;
    public NetworkStateListener networkStateListener;
    public ConnectivityHelper connectivityManager;
    public NetworkStateMachine stateMachine;
    public volatile boolean running;

    /**
     * Call this before any checked getter. A repeat call overwrites every reference and calls
     * addUpdateListener again.
     */
    public final synchronized void initialize(Context context,
                           MitmConfigProvider configProvider,
                           NetworkSecurityEventPublisher eventPublisher,
                           ServiceDispatcher serviceLauncher,
                           AndroidComponentRegistry androidComponentRegistry,
                           NetworkChangeHandler probingScheduler,
                           CaptivePortalScheduler captivePortalScheduler,
                           ConnectionStateMonitor networkStateListener,
                           ConnectivityHelper connectivityManager,
                           ConnectivityStateTracker stateMachine) {
        this.context = context;
        this.eventPublisher = eventPublisher;
        this.configProvider = configProvider;
        this.androidComponentRegistry = androidComponentRegistry;
        this.serviceLauncher = serviceLauncher;
        this.probingScheduler = probingScheduler;
        this.captivePortalScheduler = captivePortalScheduler;
        this.networkStateListener = networkStateListener;
        this.connectivityManager = connectivityManager;
        this.stateMachine = stateMachine;

        configProvider.addUpdateListener(this);

        // Runs after the fields are assigned, so the state machine starts with the listener just
        // stored rather than a null one.
        this.stateMachine.init(this.networkStateListener);
    }

    /**
     * Throws IllegalStateException if initialize has not supplied the event publisher and config
     * provider. The task names cancelled here must match the names used when the tasks were
     * scheduled.
     */
    public final synchronized void stop() {
        checkInitialized();

        probingScheduler.taskSchedulerProvider.get().cancel("PERIODIC_PROBING");
        captivePortalScheduler.taskSchedulerProvider.get().cancel("PERIODIC_CAPTIVE_PORTAL_DETECTION");
        ConnectivityHelper helper = connectivityManager;
        helper.componentController.setEnableComponent(ConnectivityReceiver.class, false);
        NetworkCallbackMonitor networkCallback = helper.networkCallback;
        // The callback field can be null, so unregister is only called when one is set.
        if (networkCallback != null) {
            networkCallback.unregister();
        }

        // NetworkSecurityStatusChecker.Factory reads this flag through isRunning and declines
        // scheduled checks while it is false.
        running = false;
        serviceLauncher.shutdown();
    }

    @Override
    public final void onConfigUpdated(MitmConfig mitmConfig) {
        checkInitialized();
        ServiceDispatcher dispatcher = serviceLauncher;
        Intent intent = dispatcher.intentFactory.createServiceIntent(NetworkSecurityService.class,
                "com.peltara.networksecurity.device_config_update");
        dispatcher.workEnqueuer.enqueueWork(NetworkSecurityService.class, intent);
    }

    public static synchronized NetworkSecurityModule getInstance() {
        return INSTANCE;
    }

    public final void checkInitialized() {
        if (!isInitialized()) {
            throw new IllegalStateException("network-security module must be initialized first");
        }
    }

    /**
     * Only the event publisher and config provider are checked. The other fields may still be null
     * even when this returns true.
     */
    public final boolean isInitialized() {
        return eventPublisher != null && configProvider != null;
    }

    public final Context getContext() {
        checkInitialized();
        return context;
    }

    public final NetworkSecurityEventPublisher getEventPublisher() {
        checkInitialized();
        return eventPublisher;
    }

    public final MitmConfigProvider getConfigProvider() {
        checkInitialized();
        return configProvider;
    }

    /**
     * Unlike the other getters, this one never throws. Before initialization, or when no state
     * machine was given, it returns a new DefaultNetworkStateMachine on every call, so callers do
     * not share that fallback's state.
     */
    public final NetworkStateMachine getStateMachine() {
        return isInitialized() &&
               stateMachine != null ?
               stateMachine :
               new DefaultNetworkStateMachine();
    }

    public final NetworkChangeHandler getProbingScheduler() {
        checkInitialized();
        return probingScheduler;
    }

    /**
     * Reads the volatile flag under the class monitor. In this class, only stop changes it.
     */
    public final synchronized boolean isRunning() {
        return running;
    }
}
