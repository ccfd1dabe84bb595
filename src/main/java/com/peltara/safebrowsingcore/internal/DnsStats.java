/*
 * Bundles three long DNS counters with a list of per-server stats, and builds equals, hashCode and
 * toString from the same four fields. The constructor rejects a null server list up front, so the
 * later servers.equals, servers.hashCode and string concatenation never see null. The list is kept
 * as the caller passed it and is not copied, so equality and hashing follow any later change to
 * that list.
 */
package com.peltara.safebrowsingcore.internal;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Value type for DNS counters plus per-server stats. It equals any NetworkStatsSnapshot.DnsStats with the same
 * three counts and an equal server list.
 */
public abstract class DnsStats extends NetworkStatsSnapshot.DnsStats {
    public final long packetsInspected;
    public final long hostnamesExtracted;
    public final long queriesBlocked;
    public final List<NetworkStatsSnapshot.DnsStats.DnsServer> servers;

    public DnsStats(long packetsInspected, long hostnamesExtracted, long queriesBlocked,
                    List<NetworkStatsSnapshot.DnsStats.DnsServer> servers) {
        this.packetsInspected = packetsInspected;
        this.hostnamesExtracted = hostnamesExtracted;
        this.queriesBlocked = queriesBlocked;
        // Only servers needs this check, because the counters are primitives. The counters are
        // assigned first, but a thrown NullPointerException means no object reaches the caller.
        if (servers == null) {
            throw new NullPointerException("Null servers");
        }
        this.servers = servers;
    }

    @Override
    @SerializedName("packets_inspected")
    public final long getPacketsInspected() {
        return packetsInspected;
    }

    @Override
    @SerializedName("hostnames_extracted")
    public final long getHostnamesExtracted() {
        return hostnamesExtracted;
    }

    @Override
    @SerializedName("queries_blocked")
    public final long getQueriesBlocked() {
        return queriesBlocked;
    }

    @Override
    @SerializedName("servers")
    public final List<NetworkStatsSnapshot.DnsStats.DnsServer> getServers() {
        return servers;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof NetworkStatsSnapshot.DnsStats) {
            NetworkStatsSnapshot.DnsStats that = (NetworkStatsSnapshot.DnsStats) o;
            // Counters are compared first, and the list last. List equality goes element by
            // element in order, so the same servers in a different order make the objects unequal.
            return packetsInspected == that.getPacketsInspected()
                    && hostnamesExtracted == that.getHostnamesExtracted()
                    && queriesBlocked == that.getQueriesBlocked()
                    && servers.equals(that.getServers());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= (int) ((packetsInspected >>> 32) ^ packetsInspected);
        h *= 1000003;
        h ^= (int) ((hostnamesExtracted >>> 32) ^ hostnamesExtracted);
        h *= 1000003;
        h ^= (int) ((queriesBlocked >>> 32) ^ queriesBlocked);
        h *= 1000003;
        // Mixes in the list's own hash. By the List contract, that hash depends on element order
        // and on each DnsServer's hashCode.
        h ^= servers.hashCode();
        return h;
    }

    @Override
    public final String toString() {
        return "DnsStats{packetsInspected=" + packetsInspected + ", hostnamesExtracted=" + hostnamesExtracted
                + ", queriesBlocked=" + queriesBlocked + ", servers=" + servers + "}";
    }
}
