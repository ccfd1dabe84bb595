package com.peltara.safewifi;

/**
 * Result of a SafeWifi probe: the network, the active threat (null when safe) and the threat the
 * probe resolved (null when none).
 */
public final class SafeWifiStatus {
    public final SafeWifiNetworkInfo safeWifiNetworkInfo;
    public final SafeWifiThreatInfo activeThreat;
    public final SafeWifiThreatInfo resolvedThreat;

    public SafeWifiStatus(SafeWifiNetworkInfo safeWifiNetworkInfo, SafeWifiThreatInfo activeThreat,
            SafeWifiThreatInfo resolvedThreat) {
        this.safeWifiNetworkInfo = safeWifiNetworkInfo;
        this.activeThreat = activeThreat;
        this.resolvedThreat = resolvedThreat;
    }

    public SafeWifiNetworkInfo getSafeWifiNetworkInfo() {
        return safeWifiNetworkInfo;
    }

    public SafeWifiThreatInfo getActiveThreat() {
        return activeThreat;
    }

    public SafeWifiThreatInfo getResolvedThreat() {
        return resolvedThreat;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private SafeWifiNetworkInfo safeWifiNetworkInfo;
        private SafeWifiThreatInfo activeThreat;
        private SafeWifiThreatInfo resolvedThreat;

        public Builder setSafeWifiNetworkInfo(SafeWifiNetworkInfo safeWifiNetworkInfo) {
            this.safeWifiNetworkInfo = safeWifiNetworkInfo;
            return this;
        }

        public Builder setActiveThreat(SafeWifiThreatInfo activeThreat) {
            this.activeThreat = activeThreat;
            return this;
        }

        public Builder setResolvedThreat(SafeWifiThreatInfo resolvedThreat) {
            this.resolvedThreat = resolvedThreat;
            return this;
        }

        public SafeWifiStatus build() {
            return new SafeWifiStatus(safeWifiNetworkInfo, activeThreat, resolvedThreat);
        }
    }
}
