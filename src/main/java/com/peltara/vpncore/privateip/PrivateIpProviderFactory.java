package com.peltara.vpncore.privateip;

import android.system.OsConstants;

import com.peltara.vpncore.internal.privateip.PrivateIpv4Chooser;
import com.peltara.vpncore.internal.privateip.PrivateIpv6Chooser;

/**
 * Private IP provider factory
 */
public final class PrivateIpProviderFactory {

    /**
     * Return an instance of private Ip provider
     * @param address_family - address family
     * @return a private ip provider
     */
    public static PrivateIpProvider createProvider(int address_family) {
        PrivateIpProvider provider;
        // Any family other than AF_INET6 gets the IPv4 chooser, so AF_INET and unrecognised values
        // both yield IPv4.
        if (OsConstants.AF_INET6 == address_family) {
            provider = new PrivateIpv6Chooser();
        } else {
            provider = new PrivateIpv4Chooser();
        }
        return provider;
    }
}
