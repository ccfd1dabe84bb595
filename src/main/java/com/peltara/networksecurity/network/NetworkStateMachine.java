package com.peltara.networksecurity.network;

/**
 * The state of the watched networks, driven by connectivity events and captive-portal results.
 */
public interface NetworkStateMachine {
    void init(NetworkStateListener listener);

    void addNetworkStateListener(NetworkStateListener listener);

    void removeNetworkStateListener(NetworkStateListener listener);

    NetworkIdentity getNetworkIdentity(int type);

    void onNetworkEvent();

    void onCaptivePortalDetectionResult(boolean isCaptive);

    boolean hasInternetCapability();

    boolean shouldReportSecurityStatus();

    void logDebugInfo();
}
