package com.peltara.vpncore;

public interface VpnStatePublisher {
    void publish(VpnState state);
}
