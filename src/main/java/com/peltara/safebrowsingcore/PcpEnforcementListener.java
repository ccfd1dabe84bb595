package com.peltara.safebrowsingcore;

public interface PcpEnforcementListener {
    void onUpgrade(boolean enabled);
}
