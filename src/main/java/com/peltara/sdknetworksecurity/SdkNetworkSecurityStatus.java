package com.peltara.sdknetworksecurity;

import java.util.List;

/**
 * The network the last probe ran on, with the threats active on it and those the probe resolved.
 */
public interface SdkNetworkSecurityStatus {
    SdkNetworkSecurityInfo getNetworkInfo();

    List<SdkNetworkSecurityThreat> getActiveThreats();

    List<SdkNetworkSecurityThreat> getResolvedThreats();

    boolean isSafe();
}
