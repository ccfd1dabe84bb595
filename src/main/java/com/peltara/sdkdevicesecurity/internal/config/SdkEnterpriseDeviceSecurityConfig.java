package com.peltara.sdkdevicesecurity.internal.config;

import com.peltara.sdkdevicesecurity.SdkDeviceSecurityConfig;

/**
 * The enterprise settings: whether a device config update asks for a device scan.
 */
public class SdkEnterpriseDeviceSecurityConfig extends SdkDeviceSecurityConfig {
    private final boolean scanOnConfig;

    public SdkEnterpriseDeviceSecurityConfig(boolean scanOnConfig) {
        this.scanOnConfig = scanOnConfig;
    }

    public boolean scanOnConfig() {
        return scanOnConfig;
    }
}
