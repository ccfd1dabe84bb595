package com.peltara.sdkcoresecurity.internal;

/**
 * Drops the cached REST client and builds a new one from the current network settings.
 */
public final class RestClientUpdateTask implements Runnable {

    private final SdkRestClientFactory factory;

    public RestClientUpdateTask(SdkRestClientFactory factory) {
        this.factory = factory;
    }

    @Override
    public void run() {
        synchronized (SdkRestClientFactory.REST_CLIENT_INSTANCE_LOCK) {
            SdkRestClientFactory.sCachedRestClient = null;
            factory.fetchRestClient();
        }
    }
}
