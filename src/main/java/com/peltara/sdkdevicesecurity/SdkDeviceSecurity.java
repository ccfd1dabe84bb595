package com.peltara.sdkdevicesecurity;

import com.peltara.sdkdevicesecurity.internal.SdkDeviceSecurityStarter;

/**
 * Device security (root detection) for the host app: a device scan on start and on request,
 * results through the SdkDeviceSecurityListener on the main thread.
 */
public final class SdkDeviceSecurity {
    private SdkDeviceSecurity() {
    }

    /** Starts the module; config may be null. A null listener is an IllegalArgumentException. */
    public static void initializeWithConfig(SdkDeviceSecurityConfig config, SdkDeviceSecurityListener listener) {
        SdkDeviceSecurityStarter.INSTANCE.initialize(config, listener);
    }

    /** Asks for a device scan; nothing happens before initializeWithConfig. */
    public static void executeDeviceScan() {
        SdkDeviceSecurityStarter.INSTANCE.executeDeviceScan();
    }
}
