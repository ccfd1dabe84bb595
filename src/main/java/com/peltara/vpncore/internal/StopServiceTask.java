/*
 * Reverses the start sequence on a worker thread: it unregisters the DNS packet handler and URL
 * event reactor, stops the URL listener service, then records the resulting VPN state.
 */
package com.peltara.vpncore.internal;

import static com.peltara.vpncore.VpnPermissionState.PermissionGranted;

import com.peltara.vpncore.VpnState;

/**
 * Handles safely stopping services.
 * Runs on background thread.
 */
public final class StopServiceTask implements Runnable {

    private final VpnServiceImpl service;

    public StopServiceTask(final VpnServiceImpl vpnService) {
        this.service = vpnService;
    }

    @Override
    public void run() {
        // These calls sit outside the try, so an exception here skips stopping the service and is
        // not logged by this task.
        service.dnsPacketHandlerProvider.getDnsPacketHandler().unregister();
        service.urlEventReactor.unregister();

        try {
            service.context.stopService(VpnServiceImpl.buildServiceIntent(service));
            // Reached only if stopService did not throw: Disconnected when permission is granted,
            // otherwise Stopped.
            service.vpnStateHolder.setVpnState(
                    service.permissionStateController.getPermissionState() == PermissionGranted
                            ? VpnState.Disconnected
                            : VpnState.Stopped);
        } catch (Exception ex) {
            VpnServiceImpl.LOG.error("[vpn-service] Exception while stopping service {}", ex);
        }
    }
}
