package com.peltara.sdkdevicesecurity;

/**
 * Settings of the device security module; the enterprise flavour adds its own.
 */
public class SdkDeviceSecurityConfig {
}
