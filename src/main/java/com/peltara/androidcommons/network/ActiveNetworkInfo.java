package com.peltara.androidcommons.network;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A snapshot of the active network: addresses, DNS servers, type, proxy, connectivity, private DNS. */
public final class ActiveNetworkInfo {
    private final List<Inet4Address> ipv4Addresses;
    private final List<Inet6Address> ipv6Addresses;
    private final List<String> dnsServers;
    private final Integer networkType;
    private final boolean hasProxy;
    private final Map<String, Integer> ipv4AddressTypeCounter;
    private final Map<String, Integer> ipv6AddressTypeCounter;
    private final boolean connected;
    private final NetworkInfoProvider.PrivateDnsMode privateDnsMode;

    private ActiveNetworkInfo(Builder b) {
        ipv4Addresses = b.ipv4Addresses;
        ipv6Addresses = b.ipv6Addresses;
        dnsServers = b.dnsServers;
        networkType = b.networkType;
        hasProxy = b.hasProxy;
        ipv4AddressTypeCounter = b.ipv4AddressTypeCounter;
        ipv6AddressTypeCounter = b.ipv6AddressTypeCounter;
        connected = b.connected;
        privateDnsMode = b.privateDnsMode;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean hasIpv4Address() {
        return ipv4Addresses != null && !ipv4Addresses.isEmpty();
    }

    public boolean hasIpv6Address() {
        return ipv6Addresses != null && !ipv6Addresses.isEmpty();
    }

    public List<String> getDnsServers() {
        return dnsServers;
    }

    public Integer getNetworkType() {
        return networkType;
    }

    public boolean getHasProxy() {
        return hasProxy;
    }

    public boolean getConnected() {
        return connected;
    }

    public NetworkInfoProvider.PrivateDnsMode getPrivateDnsMode() {
        return privateDnsMode;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ActiveNetworkInfo)) {
            return false;
        }
        ActiveNetworkInfo other = (ActiveNetworkInfo) o;
        return Objects.equals(ipv4Addresses, other.ipv4Addresses) && Objects.equals(ipv6Addresses, other.ipv6Addresses)
                && Objects.equals(dnsServers, other.dnsServers) && Objects.equals(networkType, other.networkType)
                && hasProxy == other.hasProxy && connected == other.connected && privateDnsMode == other.privateDnsMode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ipv4Addresses, ipv6Addresses, dnsServers, networkType, hasProxy, connected, privateDnsMode);
    }

    @Override
    public String toString() {
        return "ActiveNetworkInfo{ipv4=" + ipv4AddressTypeCounter + ", ipv6=" + ipv6AddressTypeCounter + ", dnsServers="
                + dnsServers + ", type=" + networkType + ", proxy=" + hasProxy + ", connected=" + connected
                + ", privateDns=" + privateDnsMode + "}";
    }

    public static final class Builder {
        private List<Inet4Address> ipv4Addresses;
        private List<Inet6Address> ipv6Addresses;
        private List<String> dnsServers;
        private Integer networkType;
        private boolean hasProxy;
        private Map<String, Integer> ipv4AddressTypeCounter;
        private Map<String, Integer> ipv6AddressTypeCounter;
        private boolean connected;
        private NetworkInfoProvider.PrivateDnsMode privateDnsMode;

        public Builder ipv4Addresses(List<Inet4Address> v) {
            ipv4Addresses = v;
            return this;
        }

        public Builder ipv6Addresses(List<Inet6Address> v) {
            ipv6Addresses = v;
            return this;
        }

        public Builder dnsServers(List<String> v) {
            dnsServers = v;
            return this;
        }

        public Builder networkType(Integer v) {
            networkType = v;
            return this;
        }

        public Builder hasProxy(boolean v) {
            hasProxy = v;
            return this;
        }

        public Builder ipv4AddressTypeCounter(Map<String, Integer> v) {
            ipv4AddressTypeCounter = v;
            return this;
        }

        public Builder ipv6AddressTypeCounter(Map<String, Integer> v) {
            ipv6AddressTypeCounter = v;
            return this;
        }

        public Builder connected(boolean v) {
            connected = v;
            return this;
        }

        public Builder privateDnsMode(NetworkInfoProvider.PrivateDnsMode v) {
            privateDnsMode = v;
            return this;
        }

        public ActiveNetworkInfo build() {
            return new ActiveNetworkInfo(this);
        }
    }
}
