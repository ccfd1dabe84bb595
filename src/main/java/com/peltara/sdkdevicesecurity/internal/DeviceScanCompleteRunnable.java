package com.peltara.sdkdevicesecurity.internal;

import com.peltara.sdkdevicesecurity.SdkDeviceSecurityListener;
import com.peltara.sdkdevicesecurity.SdkDeviceSecurityStatus;

/**
 * Hands a device scan status to the host's listener, if one is set when it runs.
 */
public final class DeviceScanCompleteRunnable implements Runnable {
    public final SdkDeviceSecurityStatus status;

    public DeviceScanCompleteRunnable(SdkDeviceSecurityStatus status) {
        this.status = status;
    }

    @Override
    public void run() {
        SdkDeviceSecurityListener listener = SdkDeviceSecurityStarter.sSdkDeviceSecurityListener;
        if (listener != null) {
            listener.onDeviceScanComplete(status);
        }
    }
}
