package com.peltara.sdkcoresecurity.internal;

import com.peltara.restclient.LookoutRestException;

/**
 * Reads the discovery binding list ahead of the first call, so the endpoints of the chosen
 * region are known.
 */
public final class ServiceDiscoveryTask implements Runnable {

    private final SdkRestClientFactory factory;

    public ServiceDiscoveryTask(SdkRestClientFactory factory) {
        this.factory = factory;
    }

    @Override
    public void run() {
        try {
            factory.getRestClient().getDiscoveryEndpointData("enrollment");
        } catch (LookoutRestException | RuntimeException e) {
            SdkRestClientFactory.LOG.warn("[ServiceDiscoveryTask] discovery failed", e);
        }
    }
}
