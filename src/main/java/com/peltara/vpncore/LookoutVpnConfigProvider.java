package com.peltara.vpncore;

/**
 * How the app's VPN tunnel is addressed. By default the tunnel has IPv4 and IPv6 properties and
 * takes the underlying networks' addresses rather than a fixed one.
 */
public interface LookoutVpnConfigProvider {
    boolean shouldUsePrivateIP();

    boolean usesDnsVirtualization();

    boolean usesDnsVirtualizationByDefault();

    int getVpnDeconflictionPriority();

    default boolean providesIpv4Properties() {
        return true;
    }

    default boolean providesIpv6Properties() {
        return true;
    }

    default boolean providesStaticLinkAddress() {
        return false;
    }
}
