package com.peltara.safewifi;

/**
 * A MITM threat SafeWifi found: its guid, when it was detected and resolved, and its network.
 */
public final class SafeWifiThreatInfo {
    public final String guid;
    public final Long detectionTimestamp;
    public final Long resolutionTimestamp;
    public final SafeWifiNetworkInfo safeWifiNetworkInfo;

    public SafeWifiThreatInfo(String guid, Long detectionTimestamp, Long resolutionTimestamp,
            SafeWifiNetworkInfo safeWifiNetworkInfo) {
        this.guid = guid;
        this.detectionTimestamp = detectionTimestamp;
        this.resolutionTimestamp = resolutionTimestamp;
        this.safeWifiNetworkInfo = safeWifiNetworkInfo;
    }

    public String getGuid() {
        return guid;
    }

    public Long getDetectionTimestamp() {
        return detectionTimestamp;
    }

    public Long getResolutionTimestamp() {
        return resolutionTimestamp;
    }

    public SafeWifiNetworkInfo getSafeWifiNetworkInfo() {
        return safeWifiNetworkInfo;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String guid;
        private Long detectionTimestamp;
        private Long resolutionTimestamp;
        private SafeWifiNetworkInfo safeWifiNetworkInfo;

        public Builder setGuid(String guid) {
            this.guid = guid;
            return this;
        }

        public Builder setDetectionTimestamp(Long detectionTimestamp) {
            this.detectionTimestamp = detectionTimestamp;
            return this;
        }

        public Builder setResolutionTimestamp(Long resolutionTimestamp) {
            this.resolutionTimestamp = resolutionTimestamp;
            return this;
        }

        public Builder setSafeWifiNetworkInfo(SafeWifiNetworkInfo safeWifiNetworkInfo) {
            this.safeWifiNetworkInfo = safeWifiNetworkInfo;
            return this;
        }

        public SafeWifiThreatInfo build() {
            return new SafeWifiThreatInfo(guid, detectionTimestamp, resolutionTimestamp, safeWifiNetworkInfo);
        }
    }
}
