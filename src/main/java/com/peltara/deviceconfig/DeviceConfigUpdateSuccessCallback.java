package com.peltara.deviceconfig;

/**
 * Told after a fetch that saved (or confirmed) the device config.
 */
public interface DeviceConfigUpdateSuccessCallback {
    void onDeviceConfigUpdateSuccess();
}
