/*
 * Stand-in for the packet engine's listener for a VPN consent the user revoked (outside code).
 */
package com.peltara.net.listener;

public interface VpnPermissionRevokeListener {
    void onVpnPermissionRevoked();
}
