package com.peltara.vpncore.dnsproperties;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.network.NetworkInfoProvider;
import com.peltara.commonplatform.Components;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * Reads the DNS servers of the active network. When DNS is virtualized, every server is reached
 * at the tunnel's DNS address of its family (the address the tunnel advertises as its DNS
 * server); otherwise at its own address.
 */
public class DnsVirtualizationProvider {
    private static final String VIRTUAL_DNS_IPV4 = "172.19.4.7";
    private static final String VIRTUAL_DNS_IPV6 = "fd::172:19:4:7";

    private final NetworkInfoProvider networkInfoProvider;

    public DnsVirtualizationProvider() {
        this(Components.from(AndroidCommonsComponent.class).networkInfoProvider());
    }

    public DnsVirtualizationProvider(NetworkInfoProvider networkInfoProvider) {
        this.networkInfoProvider = networkInfoProvider;
    }

    public DnsProperties getDnsProperties(boolean virtualize) {
        LinkedHashSet<InetAddress> servers = new LinkedHashSet<>(networkInfoProvider.getDnsServers());
        LinkedHashMap<InetAddress, InetAddress> table = new LinkedHashMap<>();
        try {
            InetAddress virtualIpv4 = InetAddress.getByName(VIRTUAL_DNS_IPV4);
            InetAddress virtualIpv6 = InetAddress.getByName(VIRTUAL_DNS_IPV6);
            for (InetAddress server : servers) {
                table.put(server, !virtualize ? server : server instanceof Inet4Address ? virtualIpv4 : virtualIpv6);
            }
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        return new DnsProperties(servers, table);
    }
}
