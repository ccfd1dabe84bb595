package com.peltara.vpncore;

public interface VpnStateListener {
    void onVpnStateUpdated(VpnState vpnState);
}
