package com.peltara.sdknetworksecurity;

public interface SdkNetworkSecurityListener {
    /** Called on the main thread after each network probe. */
    void onNetworkProbeComplete(SdkNetworkSecurityStatus status);
}
