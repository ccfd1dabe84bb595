package com.peltara.safewifi;

public interface SafeWifiListener {
    /** Called on the main thread with the result of each probe. */
    void onNetworkProbeComplete(SafeWifiStatus status);
}
