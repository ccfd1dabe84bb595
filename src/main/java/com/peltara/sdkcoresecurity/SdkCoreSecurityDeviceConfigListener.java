package com.peltara.sdkcoresecurity;

/**
 * Hears that the device config changed.
 */
public interface SdkCoreSecurityDeviceConfigListener {

    void onDeviceConfigUpdate(SdkCoreSecurityDeviceConfig deviceConfig);
}
