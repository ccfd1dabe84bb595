package com.peltara.vpncore;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the VPN state listeners and publishes each state to all of them.
 */
public class VpnStateListenerManager implements VpnStatePublisher {
    private final CopyOnWriteArraySet<VpnStateListener> listeners = new CopyOnWriteArraySet<>();

    public void register(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregister(VpnStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void publish(VpnState state) {
        for (VpnStateListener listener : listeners) {
            listener.onVpnStateUpdated(state);
        }
    }
}
