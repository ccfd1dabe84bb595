package com.peltara.networksecurity.internal;

/**
 * Whether a probe is under way in this process: a requested probing run (probingInProgress) or a
 * probing cycle (probing).
 */
public final class NetworkStatusTracker {
    private static final NetworkStatusTracker INSTANCE = new NetworkStatusTracker();

    public volatile boolean probingInProgress;
    public volatile boolean probing;

    public static NetworkStatusTracker getInstance() {
        return INSTANCE;
    }

    public boolean isCheckingNetworkSecurity() {
        return probingInProgress || probing;
    }
}
