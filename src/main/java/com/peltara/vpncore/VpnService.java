package com.peltara.vpncore;

/**
 * The global VPN: start, restart and stop.
 */
public interface VpnService {
    void start(boolean requestPermission);

    void restart();

    void stop();
}
