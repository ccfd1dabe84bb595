/*
 * Stand-in for the packet engine's tunnel-properties interface (outside code): what the host app
 * hands the engine to build its tunnel.
 */
package com.peltara.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;

public interface VpnPropertiesProvider {
    Settings.VpnNetworkProperties generateIpv4Properties();

    Settings.VpnNetworkProperties generateIpv6Properties();

    InetSocketAddress generateLuciInterceptIpv4Address();

    InetSocketAddress generateLuciInterceptIpv6Address();

    LinkedHashMap<InetAddress, InetAddress> getDnsVirtualizationTable();

    int providesVpnDeconflictionPriority();
}
