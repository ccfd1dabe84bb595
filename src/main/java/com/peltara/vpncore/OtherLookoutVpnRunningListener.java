package com.peltara.vpncore;

public interface OtherLookoutVpnRunningListener {
    void onOtherLookoutVpnRunning(boolean isOtherLookoutVpnRunning);
}
