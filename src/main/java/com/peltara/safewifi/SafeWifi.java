package com.peltara.safewifi;

/**
 * SafeWifi: MITM probing of the networks the device joins, with the config from the backend.
 */
public interface SafeWifi {
    void start();

    void stop();

    void triggerProbe();

    void registerListener(SafeWifiListener listener);

    void unregisterListener(SafeWifiListener listener);

    String getMitmConfigVersion();
}
