package com.peltara.metronclient.telemetryhasher;

/**
 * The telemetry hasher of the device settings update, registered per type on the component root.
 */
public class DeviceSettingsUpdateHasher {
}
