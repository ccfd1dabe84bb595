/*
 * Publishes the VPN tunnel state process-wide through a BehaviorSubject that starts at
 * Disconnected. Subscribers to get receive the latest state and every change after it, getState
 * reads the current one, and setState pushes a new value.
 */
package com.peltara.net;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public class VpnTunnelStateLocator {
    private static final Logger logger = LoggerFactory.getLogger(VpnTunnelStateLocator.class);
    private static final BehaviorSubject<VpnTunnelState> stateSubject = BehaviorSubject.create(VpnTunnelState.Disconnected);

    public static Observable<VpnTunnelState> get() {
        // asObservable hides the subject, so subscribers cannot push values into it.
        return stateSubject.asObservable();
    }

    public static VpnTunnelState getState() {
        return stateSubject.getValue();
    }

    /**
     * Package-private, so only com.peltara.net classes change the state. The old-to-new change is
     * logged even when both are equal.
     */
    static void setState(VpnTunnelState newState) {
        logger.info("[VpnTunnelStateLocator] Tunnel state moved from {} -> {}", stateSubject.getValue(), newState);
        stateSubject.onNext(newState);
    }

    public enum VpnTunnelState {
       Connecting, Connected, Disconnecting, Disconnected
    }
}
