/*
 * Receives the outcome of a VPN permission request through a binder stub and turns it into stored
 * state plus a listener notification: granted records Disconnected and PermissionGranted, refused
 * records Stopped and PermissionNotGranted.
 */
package com.peltara.vpncore.internal;

import static com.peltara.vpncore.VpnPermissionState.PermissionGranted;
import static com.peltara.vpncore.VpnPermissionState.PermissionNotGranted;

import com.peltara.net.IVpnPermissionRequestCallback;
import com.peltara.vpncore.VpnPermissionState;
import com.peltara.vpncore.VpnPermissionStateListener;
import com.peltara.vpncore.VpnState;

/**
 * Callback for permission requests posted to the {@link VpnPermissionRequestController}
 */
public final class VpnPermissionCallback extends IVpnPermissionRequestCallback.Stub {

    /**
     * Supplies the logger and the two DAOs this callback writes.
     */
    private final VpnPermissionRequestController controller;
    private final VpnPermissionStateListener listener;

    /**
     * Constructs a callback with the VPN permission controller reference.
     *
     * @param controller {@link VpnPermissionRequestController}
     * @param listener listener notified of the resulting permission state
     */
    public VpnPermissionCallback(
            final VpnPermissionRequestController controller,
            final VpnPermissionStateListener listener) {
        this.controller = controller;
        this.listener = listener;
    }

    @Override
    public void onPermissionGranted(final boolean permissionGranted) {
        controller.logger.debug("Received vpn permission callback with permission status: " + permissionGranted);
        final VpnPermissionState permissionState =
                permissionGranted
                        ? PermissionGranted
                        : PermissionNotGranted;
        // The VPN state is written before the permission state, and both before the listener runs,
        // so the listener sees values that are already stored.
        if (permissionGranted) {
            controller.vpnStateDao.setVpnState(VpnState.Disconnected);
        } else {
            controller.vpnStateDao.setVpnState(VpnState.Stopped);
        }
        controller.permissionStateDao.setPermissionState(permissionState);
        listener.onVpnPermissionUpdated(permissionState);
    }
}
