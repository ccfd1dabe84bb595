package com.peltara.vpncore;

public interface VpnPermissionStateListener {
    void onVpnPermissionUpdated(VpnPermissionState permissionState);
}
