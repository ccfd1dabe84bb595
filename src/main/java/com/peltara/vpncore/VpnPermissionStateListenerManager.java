package com.peltara.vpncore;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the VPN permission listeners and publishes each permission state to all of them.
 */
public class VpnPermissionStateListenerManager implements VpnPermissionStatePublisher {
    private final CopyOnWriteArraySet<VpnPermissionStateListener> listeners = new CopyOnWriteArraySet<>();

    public void register(VpnPermissionStateListener listener) {
        listeners.add(listener);
    }

    public void unregister(VpnPermissionStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void publish(VpnPermissionState state) {
        for (VpnPermissionStateListener listener : listeners) {
            listener.onVpnPermissionUpdated(state);
        }
    }
}
