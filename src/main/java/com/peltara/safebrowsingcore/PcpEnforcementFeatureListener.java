package com.peltara.safebrowsingcore;

public interface PcpEnforcementFeatureListener {
    void onPcpEnforcementEnabled(boolean enabled);
}
