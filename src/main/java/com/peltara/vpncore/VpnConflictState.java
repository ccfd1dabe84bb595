package com.peltara.vpncore;

/**
 * Process-wide record of whether the last conflict check found a VPN that could conflict.
 */
public final class VpnConflictState {
    public static final Holder holder = new Holder();

    private volatile boolean conflicting;

    public void setConflicting(boolean conflicting) {
        this.conflicting = conflicting;
    }

    public static final class Holder {
        private final VpnConflictState instance = new VpnConflictState();

        public VpnConflictState getInstance() {
            return instance;
        }
    }
}
