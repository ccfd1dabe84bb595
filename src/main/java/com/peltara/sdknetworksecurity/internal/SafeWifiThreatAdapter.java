/*
 * Presents a SafeWifi threat record through the SDK's threat interface. Timestamps and GUID are
 * forwarded unchanged. Network info is wrapped in a new adapter on each call, and the state comes
 * only from the flag passed to the constructor.
 */
package com.peltara.sdknetworksecurity.internal;

import com.peltara.safewifi.SafeWifiThreatInfo;
import com.peltara.sdknetworksecurity.SdkNetworkSecurityInfo;
import com.peltara.sdknetworksecurity.SdkNetworkSecurityThreat;

public final class SafeWifiThreatAdapter implements SdkNetworkSecurityThreat {

    public final SafeWifiThreatInfo threatInfo;
    /**
     * Decides the reported state on its own: true gives ACTIVE and false gives RESOLVED, whatever
     * the resolution timestamp holds.
     */
    public final boolean active;

    public SafeWifiThreatAdapter(SafeWifiThreatInfo threatInfo, boolean active) {
        this.threatInfo = threatInfo;
        this.active = active;
    }

    @Override
    public Long getDetectionTimestamp() {
        return threatInfo.getDetectionTimestamp();
    }

    @Override
    public String getGuid() {
        return threatInfo.getGuid();
    }

    @Override
    public SdkNetworkSecurityInfo getNetworkInfo() {
        return new SafeWifiNetworkInfoAdapter(threatInfo.getSafeWifiNetworkInfo());
    }

    @Override
    public Long getResolutionTimestamp() {
        return threatInfo.getResolutionTimestamp();
    }

    @Override
    public ThreatState getState() {
        return active ? ThreatState.ACTIVE : ThreatState.RESOLVED;
    }
}
