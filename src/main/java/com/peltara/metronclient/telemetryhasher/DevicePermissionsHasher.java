package com.peltara.metronclient.telemetryhasher;

/**
 * The telemetry hasher of the device permissions message, registered per type on the component root.
 */
public class DevicePermissionsHasher {
}
