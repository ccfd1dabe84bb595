package com.peltara.devicedata.internal.hasher;

/**
 * The telemetry hasher of the hardware manifest, registered per manifest type on the component root.
 */
public class HardwareManifestHasher {
}
