/*
 * Pairs a DNS server address with its list of endpoint stats, and builds equals, hashCode and
 * toString from exactly those two references. Both must be non-null, which lets the later
 * address.equals, endpointStats.equals and hashCode calls run without their own null checks.
 */
package com.peltara.safebrowsingcore.internal;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Value type for one DNS server address and its endpoint list. It equals any NetworkStatsSnapshot.DnsStats.DnsServer
 * whose address and endpoint list are equal.
 */
public abstract class Server extends NetworkStatsSnapshot.DnsStats.DnsServer {
    public final String address;
    public final List<NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats> endpointStats;

    public Server(String address, List<NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats> endpointStats) {
        // The address is checked first, so when both arguments are null the exception message
        // names the address.
        if (address == null) {
            throw new NullPointerException("Null address");
        }
        this.address = address;
        if (endpointStats == null) {
            throw new NullPointerException("Null endpointStats");
        }
        this.endpointStats = endpointStats;
    }

    @Override
    @SerializedName("address")
    public final String getAddress() {
        return address;
    }

    @Override
    @SerializedName("endpoint_stats")
    public final List<NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats> getEndpointStats() {
        return endpointStats;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof NetworkStatsSnapshot.DnsStats.DnsServer) {
            NetworkStatsSnapshot.DnsStats.DnsServer that = (NetworkStatsSnapshot.DnsStats.DnsServer) o;
            // The list comparison is ordered and element by element, so the same endpoints in a
            // different order count as a different server.
            return address.equals(that.getAddress())
                    && endpointStats.equals(that.getEndpointStats());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Uses the same multiply-by-1000003-then-XOR scheme as the other stats types, mixing in
        // the String and List hashes directly without folding.
        int h = 1;
        h *= 1000003;
        h ^= address.hashCode();
        h *= 1000003;
        h ^= endpointStats.hashCode();
        return h;
    }

    @Override
    public final String toString() {
        return "Server{address=" + address + ", endpointStats=" + endpointStats + "}";
    }
}
