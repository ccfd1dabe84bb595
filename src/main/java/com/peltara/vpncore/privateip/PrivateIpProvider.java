package com.peltara.vpncore.privateip;

import java.net.InetAddress;

/**
 * Interface class for providing a spare private ip.
 * There are currently two implementations, one for ip v4
 * and the other one is for ipv6
 */
public interface PrivateIpProvider {
    /**
     * Looks for a private IP address that is not in use on the device.
     * @param priority - the vpn deconfliction priority
     * @return a private IP address, or the any-local address if none is available
     */
    InetAddress getPrivateAddress(int priority);
}
