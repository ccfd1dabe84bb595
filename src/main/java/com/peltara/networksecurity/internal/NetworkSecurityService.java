/*
 * Handles network security intents as a job intent service. It dispatches on the action string to
 * probing, route clearing, publishing a network disconnect, applying a device config update, or a
 * one-off captive portal check. Intents with no action, or that arrive before
 * NetworkSecurityModule is initialised, are dropped. All work shares the module singleton. Its
 * running flag, read and written under the module's monitor, gates probing and is set here when a
 * config update enables the feature.
 */
package com.peltara.networksecurity.internal;

import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.LookoutJobIntentService;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.networksecurity.android.SecurityProviderInstaller;
import com.peltara.networksecurity.network.ConnectivityHelper;
import com.peltara.networksecurity.network.ConnectivityReceiver;
import com.peltara.networksecurity.network.NetworkChangeCallback;
import com.peltara.networksecurity.network.NetworkIdentity;
import com.peltara.networksecurity.network.captiveportal.AbstractCaptivePortalProbe;
import com.peltara.networksecurity.network.captiveportal.CaptivePortalChecker;
import com.peltara.networksecurity.network.captiveportal.CaptivePortalProbeSelector;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.IOException;

/**
 * Handles network security work: probing, captive portal detection, route clearing,
 * device config updates and publishing of network disconnects.
 */
public class NetworkSecurityService extends LookoutJobIntentService {
    public static final Logger LOGGER = LoggerFactory.getLogger(NetworkSecurityService.class);

    /**
     * Waits for the delay the probing strategy gives for the trigger, then runs the status
     * checker. The checker uses the launcher's current trigger, not the argument, so whatever
     * trigger the launcher holds after the delay is used.
     */
    public static void runProbing(ProbingTrigger trigger, NetworkSecurityModule networkSecurityManager) {
        final boolean running;
        synchronized (networkSecurityManager) {
            running = networkSecurityManager.running;
        }
        if (!running) {
            LOGGER.warn("Network Security Ignore probing request: network-security is disabled");
            return;
        }

        // The flag stays true through both the delay and the check. The early return above never
        // touches it.
        NetworkStatusTracker.getInstance().probingInProgress = true;
        networkSecurityManager.checkInitialized();

        long delayMillis = networkSecurityManager.configProvider.getProbingStrategy()
                .getProbingDelay(trigger);

        try {
            // Blocks this worker thread. An interrupt is only logged, and probing proceeds at
            // once.
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            LOGGER.warn("Network Security Interrupted during probing delay", e);
        }

        networkSecurityManager.checkInitialized();
        ProbingTrigger latestTrigger = networkSecurityManager.serviceLauncher
                .getCurrentTrigger();

        NetworkSecurityStatusChecker networkSecurityStatusChecker =
                new NetworkSecurityStatusChecker(latestTrigger, networkSecurityManager);

        networkSecurityStatusChecker.runIfNetworkAvailable();
        NetworkStatusTracker.getInstance().probingInProgress = false;
    }

    @Override
    public final void onHandleWork(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (action == null) {
            return;
        }

        NetworkSecurityModule networkSecurityManager = NetworkSecurityModule.getInstance();
        if (!networkSecurityManager.isInitialized()) {
            LOGGER.warn("{} NetworkSecurityService ignore the action: {}, " +
                            "because its yet to be initialized",
                    "Network Security", action);
            return;
        }

        switch (action) {
            case "com.peltara.networksecurity.probing":
                // A missing PROBING_TRIGGER extra gives a null trigger, which is passed on to
                // getProbingDelay.
                runProbing(
                        (ProbingTrigger) intent.getSerializableExtra("PROBING_TRIGGER"),
                        networkSecurityManager);
                break;
            case "com.peltara.networksecurity.clear_route":
                new RouteClearer()
                        .probeHttpEndpoint(networkSecurityManager);
                break;
            case "com.peltara.networksecurity.publish_disconnect":
                final NetworkIdentity networkIdentity;
                // API 33 and later use the typed getParcelableExtra, older releases the untyped
                // one. A missing extra yields null either way, which is passed to
                // onNetworkDisconnected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        networkIdentity =
                            intent.getParcelableExtra("NETWORK_IDENTITY", NetworkIdentity.class);
                } else {
                        networkIdentity = intent.getParcelableExtra("NETWORK_IDENTITY");
                }

                networkSecurityManager.checkInitialized();
                networkSecurityManager.eventPublisher.onNetworkDisconnected(networkIdentity);
                break;
            case "com.peltara.networksecurity.device_config_update":
                networkSecurityManager.checkInitialized();
                // When the config is enabled, the service starts if needed and then probes. When
                // it is disabled, the module is stopped.
                if (networkSecurityManager.configProvider.readMitmConfig().isEnabled()) {
                    // start network security if it is not running yet
                    synchronized (networkSecurityManager) {
                        networkSecurityManager.checkInitialized();
                        if (!networkSecurityManager.running) {
                            SecurityProviderInstaller providerInstaller =
                                    new SecurityProviderInstaller(new AndroidVersionUtils(), networkSecurityManager.context);
                            // older platforms get the Play Services security provider
                            if (providerInstaller.buildInfo.isPreLollipop()) {
                                try {
                                    ProviderInstaller.installIfNeeded(providerInstaller.context);
                                } catch (GooglePlayServicesRepairableException
                                        | GooglePlayServicesNotAvailableException e) {
                                    SecurityProviderInstaller.LOGGER.warn(
                                            "Unable to install Play Service security provider", e);
                                }
                            }
                            ConnectivityHelper connectivityHelper = networkSecurityManager.connectivityManager;
                            // Startup enables the ConnectivityReceiver component and registers the
                            // network callback when one exists. Only then is running set true.
                            connectivityHelper.componentController.setEnableComponent(ConnectivityReceiver.class, true);
                            NetworkChangeCallback networkCallback = connectivityHelper.networkCallback;
                            if (networkCallback != null) {
                                networkCallback.register();
                            }
                            networkSecurityManager.running = true;
                        }
                    }

                    networkSecurityManager.checkInitialized();
                    // Probing is launched even when the service was already running, so every
                    // enabling config update triggers a probe.
                    networkSecurityManager.serviceLauncher
                            .probingServiceLaunch(ProbingTrigger.DEVICE_CONFIG_UPDATE);
                } else {
                    // device config just disabled network security
                    networkSecurityManager.stop();
                }
                break;
            case "com.peltara.networksecurity.captive_portal_detection":
                CaptivePortalProbeSelector captivePortalProbeSelector = new CaptivePortalProbeSelector();
                // Each request gets a new randomly chosen probe.
                CaptivePortalChecker captivePortalChecker = captivePortalProbeSelector.newRandomProbe();

                // Starting at true means an IOException is reported as a captive portal. The
                // finally block passes the value to the state machine whether the probe returned
                // or threw.
                boolean captivePortal = true;
                try {
                    captivePortal = ((AbstractCaptivePortalProbe) captivePortalChecker).isCaptivePortal();
                } catch (IOException e) {
                    // treated as a captive portal
                } finally {
                    networkSecurityManager.getStateMachine().onCaptivePortalDetectionResult(captivePortal);
                }
                break;
        }
    }
}
