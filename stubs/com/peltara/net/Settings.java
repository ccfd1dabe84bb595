/*
 * Stand-in for the packet engine's tunnel settings (outside code): an address with its prefix
 * length, and a tunnel's addresses with its DNS servers.
 */
package com.peltara.net;

import java.util.List;

public final class Settings {
    private Settings() {
    }

    public static final class VpnIpAddress {
        public final String address;
        public final int prefixLength;

        public VpnIpAddress(String address, int prefixLength) {
            this.address = address;
            this.prefixLength = prefixLength;
        }

        @Override
        public String toString() {
            return address + "/" + prefixLength;
        }
    }

    public static final class VpnNetworkProperties {
        public final List<VpnIpAddress> addresses;
        public final List<VpnIpAddress> dnsServers;

        public VpnNetworkProperties(List<VpnIpAddress> addresses, List<VpnIpAddress> dnsServers) {
            this.addresses = addresses;
            this.dnsServers = dnsServers;
        }
    }
}
