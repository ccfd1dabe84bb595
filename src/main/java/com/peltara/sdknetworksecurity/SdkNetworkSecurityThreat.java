package com.peltara.sdknetworksecurity;

import com.peltara.sdknetworksecurity.internal.ThreatState;

/**
 * A network threat (man in the middle) found by a probe.
 */
public interface SdkNetworkSecurityThreat {
    Long getDetectionTimestamp();

    String getGuid();

    SdkNetworkSecurityInfo getNetworkInfo();

    Long getResolutionTimestamp();

    ThreatState getState();
}
