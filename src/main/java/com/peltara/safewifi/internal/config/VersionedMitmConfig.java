package com.peltara.safewifi.internal.config;

import com.peltara.networksecurity.deviceconfig.MitmConfig;

/**
 * A MITM config with the version and time to live (seconds) the backend gave it.
 */
public final class VersionedMitmConfig {
    public final String version;
    public final MitmConfig mitmConfig;
    public final int ttl;

    public VersionedMitmConfig(String version, MitmConfig mitmConfig, int ttl) {
        this.version = version;
        this.mitmConfig = mitmConfig;
        this.ttl = ttl;
    }
}
