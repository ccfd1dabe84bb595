/*
 * Registers the DNS packet handler and URL event reactor, then starts the URL listener service
 * with the intent from VpnServiceImpl.buildServiceIntent.
 */
package com.peltara.vpncore.internal;

/**
 * Handles safely starting services.
 * Runs on background thread.
 */
public final class StartServiceTask implements Runnable {

    private final VpnServiceImpl service;

    public StartServiceTask(final VpnServiceImpl vpnService) {
        this.service = vpnService;
    }

    @Override
    public void run() {
        service.dnsPacketHandlerProvider.getDnsPacketHandler().register();
        service.urlEventReactor.register();
        // A failed start is only logged, and the registrations made above stay in place.
        try {
            service.context.startService(VpnServiceImpl.buildServiceIntent(service));
        } catch (Exception ex) {
            VpnServiceImpl.LOG.error("[vpn-service] Start service failed {}", ex);
        }
    }
}
