package com.peltara.networksecurity.network;

/**
 * A registrable network callback.
 */
public interface NetworkCallbackMonitor {
    void register();

    void unregister();
}
