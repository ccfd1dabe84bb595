/*
 * Holds one network-statistics snapshot for the period from startTime to endTime as nine fields
 * read through final getters. equals accepts any NetworkStatsSnapshot and compares it through that
 * object's getters, with a null field matching only null. hashCode mixes the same nine values, and
 * toString prints them all. Each getter carries a SerializedName annotation with a snake_case
 * name.
 */
package com.peltara.safebrowsingcore.internal;

import com.google.gson.annotations.SerializedName;

/**
 * A representation of network statistics over a given time period
 */
public abstract class SafeBrowsingNetworkStatistics extends NetworkStatsSnapshot {
    /**
     * Period bounds exactly as given to the constructor; no ordering between them is checked.
     */
    public final long startTime;
    public final long endTime;
    /**
     * Each stats group may be null; equals, hashCode and toString all handle null.
     */
    public final NetworkStatsSnapshot.TcpStats tcpStats;
    public final NetworkStatsSnapshot.UdpStats udpStats;
    public final NetworkStatsSnapshot.FlowStats flowStats;
    public final NetworkStatsSnapshot.HttpStats httpStats;
    public final NetworkStatsSnapshot.TlsStats tlsStats;
    public final NetworkStatsSnapshot.DnsStats dnsStats;
    public final NetworkStatsSnapshot.DispatcherStats dispatcherStats;

    /**
     * Stores every argument by reference, without copying or validation.
     */
    public SafeBrowsingNetworkStatistics(long startTime, long endTime, NetworkStatsSnapshot.TcpStats tcpStats,
                                         NetworkStatsSnapshot.UdpStats udpStats, NetworkStatsSnapshot.FlowStats flowStats,
                                         NetworkStatsSnapshot.HttpStats httpStats, NetworkStatsSnapshot.TlsStats tlsStats,
                                         NetworkStatsSnapshot.DnsStats dnsStats,
                                         NetworkStatsSnapshot.DispatcherStats dispatcherStats) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.tcpStats = tcpStats;
        this.udpStats = udpStats;
        this.flowStats = flowStats;
        this.httpStats = httpStats;
        this.tlsStats = tlsStats;
        this.dnsStats = dnsStats;
        this.dispatcherStats = dispatcherStats;
    }

    /**
     * Getters return the stored references directly, so callers see the same group objects.
     */
    @Override
    @SerializedName("dispatcher_stats")
    public final NetworkStatsSnapshot.DispatcherStats getDispatcherStats() {
        return dispatcherStats;
    }

    @Override
    @SerializedName("dns_stats")
    public final NetworkStatsSnapshot.DnsStats getDnsStats() {
        return dnsStats;
    }

    @Override
    @SerializedName("end_time")
    public final long getEndTime() {
        return endTime;
    }

    @Override
    @SerializedName("flow_stats")
    public final NetworkStatsSnapshot.FlowStats getFlowStats() {
        return flowStats;
    }

    @Override
    @SerializedName("http_stats")
    public final NetworkStatsSnapshot.HttpStats getHttpStats() {
        return httpStats;
    }

    @Override
    public final boolean equals(Object o) {
        // Identity returns true before any of the nine field comparisons run.
        if (o == this) {
            return true;
        }
        // Matching on the NetworkStatsSnapshot type rather than this class lets a different
        // snapshot subclass compare equal when all its getters return equal values.
        if (o instanceof NetworkStatsSnapshot) {
            NetworkStatsSnapshot that = (NetworkStatsSnapshot) o;
            return startTime == that.getStartTime()
                    && endTime == that.getEndTime()
                    && (tcpStats == null ? that.getTcpStats() == null : tcpStats.equals(that.getTcpStats()))
                    && (udpStats == null ? that.getUdpStats() == null : udpStats.equals(that.getUdpStats()))
                    && (flowStats == null ? that.getFlowStats() == null : flowStats.equals(that.getFlowStats()))
                    && (httpStats == null ? that.getHttpStats() == null : httpStats.equals(that.getHttpStats()))
                    && (tlsStats == null ? that.getTlsStats() == null : tlsStats.equals(that.getTlsStats()))
                    && (dnsStats == null ? that.getDnsStats() == null : dnsStats.equals(that.getDnsStats()))
                    && (dispatcherStats == null ? that.getDispatcherStats() == null
                            : dispatcherStats.equals(that.getDispatcherStats()));
        }
        // Null and objects that are not snapshots are never equal.
        return false;
    }

    @Override
    public final int hashCode() {
        // Starts from 1 and, before each field, multiplies by 1000003 and then xors in the field's
        // hash, so field order affects the result and overflow simply wraps.
        int h = 1;
        h *= 1000003;
        // Folds the 64-bit time into 32 bits by xoring its high and low halves; for example,
        // startTime 5 gives 0 ^ 5 = 5, so h becomes 1000003 ^ 5 = 1000006.
        h ^= (int) ((startTime >>> 32) ^ startTime);
        h *= 1000003;
        h ^= (int) ((endTime >>> 32) ^ endTime);
        h *= 1000003;
        // A null group contributes 0 to the xor, but the multiplication before it still runs.
        h ^= (tcpStats == null) ? 0 : tcpStats.hashCode();
        h *= 1000003;
        h ^= (udpStats == null) ? 0 : udpStats.hashCode();
        h *= 1000003;
        h ^= (flowStats == null) ? 0 : flowStats.hashCode();
        h *= 1000003;
        h ^= (httpStats == null) ? 0 : httpStats.hashCode();
        h *= 1000003;
        h ^= (tlsStats == null) ? 0 : tlsStats.hashCode();
        h *= 1000003;
        h ^= (dnsStats == null) ? 0 : dnsStats.hashCode();
        h *= 1000003;
        h ^= (dispatcherStats == null) ? 0 : dispatcherStats.hashCode();
        return h;
    }

    @Override
    @SerializedName("start_time")
    public final long getStartTime() {
        return startTime;
    }

    @Override
    @SerializedName("tcp_stats")
    public final NetworkStatsSnapshot.TcpStats getTcpStats() {
        return tcpStats;
    }

    @Override
    @SerializedName("tls_stats")
    public final NetworkStatsSnapshot.TlsStats getTlsStats() {
        return tlsStats;
    }

    @Override
    @SerializedName("udp_stats")
    public final NetworkStatsSnapshot.UdpStats getUdpStats() {
        return udpStats;
    }

    /**
     * Lists all nine fields under the class name and prints null groups as null.
     */
    @Override
    public final String toString() {
        return "SafeBrowsingNetworkStatistics{startTime=" + startTime + ", endTime=" + endTime + ", tcpStats=" + tcpStats
                + ", udpStats=" + udpStats + ", flowStats=" + flowStats + ", httpStats=" + httpStats + ", tlsStats="
                + tlsStats + ", dnsStats=" + dnsStats + ", dispatcherStats=" + dispatcherStats + "}";
    }
}
