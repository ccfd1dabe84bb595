package com.peltara.vpncore;

public interface VpnStateDao {
    VpnState getVpnState();
}
