package com.peltara.vpncore;

public interface VpnPermissionStateDao {
    VpnPermissionState getPermissionState();
}
