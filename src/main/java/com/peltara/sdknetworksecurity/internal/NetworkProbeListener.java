package com.peltara.sdknetworksecurity.internal;

import com.peltara.safewifi.SafeWifiListener;
import com.peltara.safewifi.SafeWifiStatus;
import com.peltara.sdknetworksecurity.SdkNetworkSecurity;
import com.peltara.sdknetworksecurity.SdkNetworkSecurityInfo;
import com.peltara.sdknetworksecurity.SdkNetworkSecurityListener;
import com.peltara.sdknetworksecurity.SdkNetworkSecurityStatus;
import com.peltara.sdknetworksecurity.SdkNetworkSecurityThreat;

import java.util.Collections;
import java.util.List;

/**
 * Hands each probe result to the SDK's network security listener.
 */
public final class NetworkProbeListener implements SafeWifiListener {
    public final NetworkSecurityInitializer initializer;

    public NetworkProbeListener(NetworkSecurityInitializer initializer) {
        this.initializer = initializer;
    }

    @Override
    public void onNetworkProbeComplete(SafeWifiStatus status) {
        SdkNetworkSecurityListener listener = SdkNetworkSecurity.sSdkNetworkSecurityListener;
        if (listener == null) {
            NetworkSecurityInitializer.logger.debug("No Network-Security listener for the probe result");
            return;
        }
        final SdkNetworkSecurityInfo info = new SafeWifiNetworkInfoAdapter(status.getSafeWifiNetworkInfo());
        final List<SdkNetworkSecurityThreat> active = status.getActiveThreat() != null
                ? Collections.<SdkNetworkSecurityThreat>singletonList(new SafeWifiThreatAdapter(status.getActiveThreat(), true))
                : Collections.<SdkNetworkSecurityThreat>emptyList();
        final List<SdkNetworkSecurityThreat> resolved = status.getResolvedThreat() != null
                ? Collections.<SdkNetworkSecurityThreat>singletonList(new SafeWifiThreatAdapter(status.getResolvedThreat(), false))
                : Collections.<SdkNetworkSecurityThreat>emptyList();
        listener.onNetworkProbeComplete(new SdkNetworkSecurityStatus() {
            @Override
            public SdkNetworkSecurityInfo getNetworkInfo() {
                return info;
            }

            @Override
            public List<SdkNetworkSecurityThreat> getActiveThreats() {
                return active;
            }

            @Override
            public List<SdkNetworkSecurityThreat> getResolvedThreats() {
                return resolved;
            }

            @Override
            public boolean isSafe() {
                return active.isEmpty();
            }
        });
    }
}
