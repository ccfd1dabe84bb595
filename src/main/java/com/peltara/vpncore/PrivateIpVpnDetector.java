package com.peltara.vpncore;

import java.net.InetAddress;

public interface PrivateIpVpnDetector {
    boolean isThirdPartyVpnAddress(InetAddress inetAddress);

    int getLastOctet(InetAddress inetAddress);
}
