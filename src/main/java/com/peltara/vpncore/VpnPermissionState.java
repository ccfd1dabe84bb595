package com.peltara.vpncore;

/**
 * State of the user's VPN permission, as stored by the permission DAO.
 */
public enum VpnPermissionState {
    PermissionInit,
    PermissionRequested,
    PermissionGranted,
    PermissionNotGranted
}
