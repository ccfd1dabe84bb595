package com.peltara.networksecurity.internal;

import com.peltara.networksecurity.network.NetworkIdentity;
import com.peltara.networksecurity.network.NetworkStateListener;
import com.peltara.networksecurity.network.NetworkStateMachine;

/**
 * The state machine before network security is initialized: tracks nothing, has no Internet.
 */
public final class DefaultNetworkStateMachine implements NetworkStateMachine {
    @Override
    public void init(NetworkStateListener listener) {
    }

    @Override
    public void addNetworkStateListener(NetworkStateListener listener) {
    }

    @Override
    public void removeNetworkStateListener(NetworkStateListener listener) {
    }

    @Override
    public NetworkIdentity getNetworkIdentity(int type) {
        return new NetworkIdentity("", type);
    }

    @Override
    public void onNetworkEvent() {
    }

    @Override
    public void onCaptivePortalDetectionResult(boolean isCaptive) {
    }

    @Override
    public boolean hasInternetCapability() {
        return false;
    }

    @Override
    public boolean shouldReportSecurityStatus() {
        return false;
    }

    @Override
    public void logDebugInfo() {
    }
}
