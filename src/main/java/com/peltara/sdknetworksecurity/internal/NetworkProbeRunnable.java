/*
 * Runnable that, when run on whichever thread executes it, only calls startIfEnrolled on the
 * initializer it was given and holds no other state.
 */
package com.peltara.sdknetworksecurity.internal;

/**
 * Task that calls {@link NetworkSecurityInitializer#startIfEnrolled()}
 */
public final class NetworkProbeRunnable implements Runnable {

    public final NetworkSecurityInitializer probeManager;

    public NetworkProbeRunnable(NetworkSecurityInitializer networkProbeManager) {
        probeManager = networkProbeManager;
    }

    @Override
    public void run() {
        probeManager.startIfEnrolled();
    }
}
