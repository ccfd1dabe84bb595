package com.peltara.networksecurity.deviceconfig;

import java.util.Collections;
import java.util.List;

/**
 * Prefixes of BSSIDs, SSIDs and access-point host names that mark a rogue Wi-Fi network.
 */
public final class RogueWifiConfig {
    public final List<String> bssidPrefixes;
    public final List<String> ssidPrefixes;
    public final List<String> hostnamePrefixes;
    public final boolean enabled;

    public RogueWifiConfig(List<String> bssidPrefixes, List<String> ssidPrefixes, List<String> hostnamePrefixes,
            boolean enabled) {
        this.bssidPrefixes = bssidPrefixes != null ? bssidPrefixes : Collections.<String>emptyList();
        this.ssidPrefixes = ssidPrefixes != null ? ssidPrefixes : Collections.<String>emptyList();
        this.hostnamePrefixes = hostnamePrefixes != null ? hostnamePrefixes : Collections.<String>emptyList();
        this.enabled = enabled;
    }

    public boolean isRogueWifiEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "RogueWifiConfig{bssidPrefixes=" + bssidPrefixes + ", ssidPrefixes=" + ssidPrefixes
                + ", hostnamePrefixes=" + hostnamePrefixes + ", enabled=" + enabled + '}';
    }
}
