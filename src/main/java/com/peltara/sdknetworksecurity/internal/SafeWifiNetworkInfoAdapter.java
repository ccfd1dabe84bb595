package com.peltara.sdknetworksecurity.internal;

import com.peltara.bluffdale.enums.AnomalousProperties;
import com.peltara.safewifi.SafeWifiNetworkInfo;
import com.peltara.sdknetworksecurity.SdkNetworkSecurityInfo;

import java.util.Collections;
import java.util.List;

/**
 * Presents a SafeWifiNetworkInfo as SDK network info (a null info reads as an unknown network).
 */
public final class SafeWifiNetworkInfoAdapter implements SdkNetworkSecurityInfo {
    public final SafeWifiNetworkInfo networkInfo;

    public SafeWifiNetworkInfoAdapter(SafeWifiNetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    @Override
    public String getNetworkName() {
        return networkInfo != null ? networkInfo.getNetworkName() : null;
    }

    @Override
    public String getBssid() {
        return networkInfo != null ? networkInfo.getBssid() : null;
    }

    @Override
    public boolean isConnected() {
        return networkInfo != null && networkInfo.getConnected();
    }

    @Override
    public List<AnomalousProperties> getAnomalousProperties() {
        return networkInfo != null && networkInfo.getAnomalousProperties() != null
                ? networkInfo.getAnomalousProperties() : Collections.<AnomalousProperties>emptyList();
    }
}
