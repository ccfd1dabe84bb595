/*
 * Holds ten long tunnel counters that are set once through the constructor and read back through
 * final getters. equals, hashCode and toString each walk all ten values. Adding a counter
 * therefore means touching the constructor, a getter and all three of those methods. A counter
 * added to hashCode but left out of equals would let equal objects hash differently. No counter is
 * validated, so negative or inconsistent values, such as a timed-out count above the created
 * count, are stored exactly as given.
 */
package com.peltara.safebrowsingcore.internal;

import com.google.gson.annotations.SerializedName;

/**
 * Value type for ten tunnel flow counters. It equals any NetworkStatsSnapshot.FlowStats whose ten getters agree,
 * and equals and hashCode are final so every FlowStats subclass keeps the same contract.
 */
public abstract class FlowStats extends NetworkStatsSnapshot.FlowStats {
    public final long tcpFlowsCreated;
    public final long udpFlowsCreated;
    public final long maxConcurrentTcpFlows;
    public final long maxConcurrentUdpFlows;
    public final long tcpFlowsTimedOut;
    public final long udpFlowsTimedOut;
    public final long bytesSentTunnel;
    public final long bytesReceivedTunnel;
    public final long udpFlowsPortBlocked;
    public final long tcpFlowsPortBlocked;

    /**
     * Most pairs are passed TCP first, then UDP. The last two parameters reverse this: UDP
     * port-blocked comes ninth and TCP port-blocked comes tenth. Callers passing arguments by
     * position must keep that order, or the two values land in the wrong fields.
     */
    public FlowStats(long tcpFlowsCreated, long udpFlowsCreated, long maxConcurrentTcpFlows, long maxConcurrentUdpFlows,
                     long tcpFlowsTimedOut, long udpFlowsTimedOut, long bytesSentTunnel, long bytesReceivedTunnel,
                     long udpFlowsPortBlocked, long tcpFlowsPortBlocked) {
        this.tcpFlowsCreated = tcpFlowsCreated;
        this.udpFlowsCreated = udpFlowsCreated;
        this.maxConcurrentTcpFlows = maxConcurrentTcpFlows;
        this.maxConcurrentUdpFlows = maxConcurrentUdpFlows;
        this.tcpFlowsTimedOut = tcpFlowsTimedOut;
        this.udpFlowsTimedOut = udpFlowsTimedOut;
        this.bytesSentTunnel = bytesSentTunnel;
        this.bytesReceivedTunnel = bytesReceivedTunnel;
        this.udpFlowsPortBlocked = udpFlowsPortBlocked;
        this.tcpFlowsPortBlocked = tcpFlowsPortBlocked;
    }

    @Override
    @SerializedName("tcp_flows_created")
    public final long getTcpFlowsCreated() {
        return tcpFlowsCreated;
    }

    @Override
    @SerializedName("udp_flows_created")
    public final long getUdpFlowsCreated() {
        return udpFlowsCreated;
    }

    @Override
    @SerializedName("max_concurrent_tcp_flows")
    public final long getMaxConcurrentTcpFlows() {
        return maxConcurrentTcpFlows;
    }

    @Override
    @SerializedName("max_concurrent_udp_flows")
    public final long getMaxConcurrentUdpFlows() {
        return maxConcurrentUdpFlows;
    }

    @Override
    @SerializedName("tcp_flows_timed_out")
    public final long getTcpFlowsTimedOut() {
        return tcpFlowsTimedOut;
    }

    @Override
    @SerializedName("udp_flows_timed_out")
    public final long getUdpFlowsTimedOut() {
        return udpFlowsTimedOut;
    }

    @Override
    @SerializedName("bytes_sent_tunnel")
    public final long getBytesSentTunnel() {
        return bytesSentTunnel;
    }

    @Override
    @SerializedName("bytes_received_tunnel")
    public final long getBytesReceivedTunnel() {
        return bytesReceivedTunnel;
    }

    /**
     * This getter is declared before the UDP one, while the fields, constructor, equals, hashCode
     * and toString all put UDP port-blocked first. Getter declaration order has no effect on
     * behavior.
     */
    @Override
    @SerializedName("tcp_flows_port_blocked")
    public final long getTcpFlowsPortBlocked() {
        return tcpFlowsPortBlocked;
    }

    @Override
    @SerializedName("udp_flows_port_blocked")
    public final long getUdpFlowsPortBlocked() {
        return udpFlowsPortBlocked;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof NetworkStatsSnapshot.FlowStats) {
            NetworkStatsSnapshot.FlowStats that = (NetworkStatsSnapshot.FlowStats) o;
            // Each field is matched against the corresponding getter of the other object.
            // Short-circuiting stops at the first differing counter, so two snapshots that differ
            // only in tcpFlowsPortBlocked still run all nine earlier comparisons.
            return tcpFlowsCreated == that.getTcpFlowsCreated()
                    && udpFlowsCreated == that.getUdpFlowsCreated()
                    && maxConcurrentTcpFlows == that.getMaxConcurrentTcpFlows()
                    && maxConcurrentUdpFlows == that.getMaxConcurrentUdpFlows()
                    && tcpFlowsTimedOut == that.getTcpFlowsTimedOut()
                    && udpFlowsTimedOut == that.getUdpFlowsTimedOut()
                    && bytesSentTunnel == that.getBytesSentTunnel()
                    && bytesReceivedTunnel == that.getBytesReceivedTunnel()
                    && udpFlowsPortBlocked == that.getUdpFlowsPortBlocked()
                    && tcpFlowsPortBlocked == that.getTcpFlowsPortBlocked();
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Uses the same scheme as the other stats types: start at 1, multiply by 1000003 before
        // each field, then XOR in the field folded to 32 bits, in constructor order. With every
        // counter at 0 each XOR changes nothing, so the result is 1000003 to the tenth power with
        // int wraparound.
        int h = 1;
        h *= 1000003;
        h ^= (int) ((tcpFlowsCreated >>> 32) ^ tcpFlowsCreated);
        h *= 1000003;
        h ^= (int) ((udpFlowsCreated >>> 32) ^ udpFlowsCreated);
        h *= 1000003;
        h ^= (int) ((maxConcurrentTcpFlows >>> 32) ^ maxConcurrentTcpFlows);
        h *= 1000003;
        h ^= (int) ((maxConcurrentUdpFlows >>> 32) ^ maxConcurrentUdpFlows);
        h *= 1000003;
        h ^= (int) ((tcpFlowsTimedOut >>> 32) ^ tcpFlowsTimedOut);
        h *= 1000003;
        h ^= (int) ((udpFlowsTimedOut >>> 32) ^ udpFlowsTimedOut);
        h *= 1000003;
        h ^= (int) ((bytesSentTunnel >>> 32) ^ bytesSentTunnel);
        h *= 1000003;
        h ^= (int) ((bytesReceivedTunnel >>> 32) ^ bytesReceivedTunnel);
        h *= 1000003;
        h ^= (int) ((udpFlowsPortBlocked >>> 32) ^ udpFlowsPortBlocked);
        h *= 1000003;
        h ^= (int) ((tcpFlowsPortBlocked >>> 32) ^ tcpFlowsPortBlocked);
        return h;
    }

    @Override
    public final String toString() {
        // Prints all ten counters in constructor order, the same order equals and hashCode use.
        // This makes it easy to match a log line against a failing comparison.
        return "FlowStats{tcpFlowsCreated=" + tcpFlowsCreated + ", udpFlowsCreated=" + udpFlowsCreated
                + ", maxConcurrentTcpFlows=" + maxConcurrentTcpFlows + ", maxConcurrentUdpFlows=" + maxConcurrentUdpFlows
                + ", tcpFlowsTimedOut=" + tcpFlowsTimedOut + ", udpFlowsTimedOut=" + udpFlowsTimedOut
                + ", bytesSentTunnel=" + bytesSentTunnel + ", bytesReceivedTunnel=" + bytesReceivedTunnel
                + ", udpFlowsPortBlocked=" + udpFlowsPortBlocked + ", tcpFlowsPortBlocked=" + tcpFlowsPortBlocked + "}";
    }
}
