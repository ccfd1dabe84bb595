package com.peltara.androidcommons.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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

    /** How many of the addresses are private and how many public. */
    public Map<String, Integer> getIpv4AddressTypeCounter(List<Inet4Address> addresses) {
        return countTypes(addresses);
    }

    public Map<String, Integer> getIpv6AddressTypeCounter(List<Inet6Address> addresses) {
        return countTypes(addresses);
    }

    private Map<String, Integer> countTypes(List<? extends InetAddress> addresses) {
        Map<String, Integer> counter = new TreeMap<>();
        for (InetAddress address : addresses) {
            counter.merge(isPrivateIp(address) ? "private" : "public", 1, Integer::sum);
        }
        return counter;
    }
}
