package com.peltara.sdknetworksecurity;

import com.peltara.sdknetworksecurity.internal.NetworkProbeTask;
import com.peltara.sdknetworksecurity.internal.NetworkSecurityInitializer;
import com.peltara.sdknetworksecurity.internal.TrustedNetworkResultStub;

import java.util.Collections;
import java.util.List;

/**
 * Public entry point for Network-Security. Every method is static and shares the single listener
 * field below.
 */
public class SdkNetworkSecurity {

    /**
     * Set by initializeWithConfig. executeNetworkProbe refuses to run while this is null.
     */
    public static SdkNetworkSecurityListener sSdkNetworkSecurityListener;

    /**
     * Initialize Network-Security module.
     *
     * @param sdkNetworkSecurityConfig            {@link SdkNetworkSecurityConfig} configuration object
     * @param sdkNetworkSecurityListener          {@link SdkNetworkSecurityListener} object
     * @throws IllegalArgumentException           exception is thrown if {@link SdkNetworkSecurityListener} is null
     * @throws IllegalStateException              exception is thrown if Core-Security is not initialized
     */
    public static void initializeWithConfig(SdkNetworkSecurityConfig sdkNetworkSecurityConfig,
            SdkNetworkSecurityListener sdkNetworkSecurityListener) {

        if (sdkNetworkSecurityListener == null) {
            throw new IllegalArgumentException("Unable to initialize Network-Security because 'SdkNetworkSecurityListener' is null");
        }
        try {
            // The listener is stored before start(). If start() throws, it stays assigned, so a
            // later executeNetworkProbe passes its null check and then skips on the initialized
            // flag instead.
            SdkNetworkSecurity.sSdkNetworkSecurityListener = sdkNetworkSecurityListener;
            NetworkSecurityInitializer.INSTANCE.start();
        } catch (IllegalStateException e) {
            // The caught exception is replaced, so its message and cause are not passed to the
            // caller.
            throw new IllegalStateException("Cannot initialize Network-Security because Core-Security is uninitialized");
        }
    }

    /**
     * This method instructs Network-Security to execute a probe on the current network.
     * The probe runs on a separate thread.
     *
     * @throws IllegalArgumentException exception is thrown if {@link SdkNetworkSecurityListener} is null
     */
    public static void executeNetworkProbe() {

        if (sSdkNetworkSecurityListener == null) {
            throw new IllegalArgumentException("Unable to execute Network-Security probe because 'SdkNetworkSecurityListener' is null");
        }
        NetworkSecurityInitializer initializer = NetworkSecurityInitializer.INSTANCE;
        // Holding the initializer's monitor keeps the initialized check and the thread start
        // together with respect to any other code that locks the same instance.
        synchronized (initializer) {
            if (!initializer.started) {
                NetworkSecurityInitializer.logger.debug("Network-Security not initialized, skipping probe");
            } else {
                // This call returns without waiting for the probe. Failures inside the task are
                // logged on that thread and never reach the caller.
                Thread thread = new Thread(new NetworkProbeTask(initializer));
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.setName("lookout_sdk_network_probe_thread");
                thread.start();
            }
        }
    }

    /**
     * This method returns a list of trusted networks.
     * Trusting a network prevents it from being flagged as a threat.
     *
     * @return List of {@link SdkNetworkSecurityStatus}
     */
    public static List<SdkNetworkSecurityStatus> getTrustedNetworksList() {
        return Collections.emptyList();
    }

    /**
     * This method adds a network to trust list.
     * Trusting a network prevents it from being flagged as a threat.
     *
     * @param networkSecurityStatus {@link SdkNetworkSecurityStatus} to be added
     *         to the trusted list
     * @param description optional description for the trusted network
     * @return {@link SdkNetworkSecurityTrustedNetworkResult} of the operation
     */
    public static SdkNetworkSecurityTrustedNetworkResult addTrustedNetwork(
            SdkNetworkSecurityStatus networkSecurityStatus, String description) {
        return new TrustedNetworkResultStub();
    }

    /**
     * This method removes a network from a trust list.
     *
     * @param networkSecurityStatus {@link SdkNetworkSecurityStatus} to be removed
     *        from the trusted list
     *
     * @return {@link SdkNetworkSecurityTrustedNetworkResult} of the operation
     */
    public static SdkNetworkSecurityTrustedNetworkResult removeTrustedNetwork(
            SdkNetworkSecurityStatus networkSecurityStatus) {
        return new TrustedNetworkResultStub();
    }
}
