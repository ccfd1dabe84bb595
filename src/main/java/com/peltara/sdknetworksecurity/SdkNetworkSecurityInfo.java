package com.peltara.sdknetworksecurity;

import com.peltara.bluffdale.enums.AnomalousProperties;

import java.util.List;

/**
 * A probed network.
 */
public interface SdkNetworkSecurityInfo {
    String getNetworkName();

    String getBssid();

    boolean isConnected();

    List<AnomalousProperties> getAnomalousProperties();
}
