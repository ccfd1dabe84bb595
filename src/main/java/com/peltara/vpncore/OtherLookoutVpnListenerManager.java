package com.peltara.vpncore;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the listeners told whether another app's VPN of the same kind runs.
 */
public class OtherLookoutVpnListenerManager {
    private final CopyOnWriteArraySet<OtherLookoutVpnRunningListener> listeners = new CopyOnWriteArraySet<>();

    public void register(OtherLookoutVpnRunningListener listener) {
        listeners.add(listener);
    }

    public void unregister(OtherLookoutVpnRunningListener listener) {
        listeners.remove(listener);
    }
}
