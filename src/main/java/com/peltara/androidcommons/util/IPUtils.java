package com.peltara.androidcommons.util;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * Address checks.
 */
public class IPUtils {

    /**
     * Private: IPv4 10/8, 172.16/12 and 192.168/16; IPv6 unique local fc00::/7.
     */
    public boolean isPrivateIp(InetAddress address) {
        if (address instanceof Inet4Address) {
            return address.isSiteLocalAddress();
        }
        return (address.getAddress()[0] & 0xfe) == 0xfc;
    }

    /** The byte at index read as 0..255. */
    public int getUnsignedValueAtIndex(byte[] bytes, int index) {
        return bytes[index] & 0xff;
    }
}
