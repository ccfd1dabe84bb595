package com.peltara.vpncore.dnsproperties;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The underlying network's DNS servers and the tunnel address each one is reached at.
 */
public final class DnsProperties {
    private final Set<InetAddress> dnsServers;
    private final LinkedHashMap<InetAddress, InetAddress> dnsVirtualizationTable;

    public DnsProperties(Set<InetAddress> dnsServers, LinkedHashMap<InetAddress, InetAddress> dnsVirtualizationTable) {
        this.dnsServers = dnsServers;
        this.dnsVirtualizationTable = dnsVirtualizationTable;
    }

    public Set<InetAddress> getDnsServers() {
        return dnsServers;
    }

    public LinkedHashMap<InetAddress, InetAddress> getDnsVirtualizationTable() {
        return dnsVirtualizationTable;
    }
}
