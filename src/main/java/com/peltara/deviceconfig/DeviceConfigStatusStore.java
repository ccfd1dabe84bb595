package com.peltara.deviceconfig;

/**
 * Whether and when the device config was last downloaded.
 */
public interface DeviceConfigStatusStore {
    long getLastFetchTimestamp();

    boolean hasDownloadedDeviceConfig();

    void resetDeviceConfigStore();
}
