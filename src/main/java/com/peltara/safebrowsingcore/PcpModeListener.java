package com.peltara.safebrowsingcore;

public interface PcpModeListener {
    void onPcpOperatingModeChanged();
}
