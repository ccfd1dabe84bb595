package com.peltara.androidcommons.util;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The first and last address of a CIDR block such as "10.1.2.3/16".
 */
public class CIDRUtils {
    private final String startAddress;
    private final String endAddress;

    public CIDRUtils(String cidr) throws UnknownHostException {
        int slash = cidr.indexOf('/');
        byte[] address = InetAddress.getByName(cidr.substring(0, slash)).getAddress();
        int bits = address.length * 8;
        int prefixLength = Integer.parseInt(cidr.substring(slash + 1));
        BigInteger hostMask = BigInteger.ONE.shiftLeft(bits - prefixLength).subtract(BigInteger.ONE);
        BigInteger start = new BigInteger(1, address).andNot(hostMask);
        startAddress = toAddress(start, address.length);
        endAddress = toAddress(start.or(hostMask), address.length);
    }

    private static String toAddress(BigInteger value, int length) throws UnknownHostException {
        byte[] raw = value.toByteArray();
        byte[] bytes = new byte[length];
        int copy = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - copy, bytes, length - copy, copy);
        return InetAddress.getByAddress(bytes).getHostAddress();
    }

    public String getStartAddress() {
        return startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }
}
