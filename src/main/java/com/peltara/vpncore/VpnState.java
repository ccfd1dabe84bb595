package com.peltara.vpncore;

/**
 * State of the global VPN.
 */
public enum VpnState {
    Stopped,
    Disconnected,
    Running,
    ConflictingAndDisconnected,
    ConflictingAndStopped,
    ProxyPresentAndDisconnected,
    PrivateDnsPresentAndDisconnected;

    /**
     * True for the two states that another VPN on the device causes.
     */
    public static boolean inConflicting(VpnState state) {
        return state == ConflictingAndDisconnected || state == ConflictingAndStopped;
    }
}
