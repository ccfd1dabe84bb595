package com.peltara.vpncore;

public interface VpnPermissionStatePublisher {
    void publish(VpnPermissionState state);
}
