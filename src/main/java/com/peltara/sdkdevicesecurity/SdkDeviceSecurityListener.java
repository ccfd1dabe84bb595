package com.peltara.sdkdevicesecurity;

public interface SdkDeviceSecurityListener {
    void onDeviceScanComplete(SdkDeviceSecurityStatus status);

    void onAdvancedDeviceScanComplete(SdkDeviceSecurityStatus status);
}
