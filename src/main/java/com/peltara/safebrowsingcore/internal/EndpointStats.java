/*
 * Stores a port and a protocol as ints and two packet counts as longs, all fixed at construction.
 * equals, hashCode and toString are derived from those four values in the same order. No value is
 * range-checked, so any int port or protocol, including a negative one, is accepted as given.
 */
package com.peltara.safebrowsingcore.internal;

import com.google.gson.annotations.SerializedName;

/**
 * Value type for one endpoint's port, protocol and packet counts. It equals any DnsServer.EndpointStats
 * whose four getters agree.
 */
public abstract class EndpointStats extends NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats {
    public final int port;
    public final int protocol;
    public final long packetsSent;
    public final long packetsReceived;

    public EndpointStats(int port, int protocol, long packetsSent, long packetsReceived) {
        this.port = port;
        this.protocol = protocol;
        this.packetsSent = packetsSent;
        this.packetsReceived = packetsReceived;
    }

    @Override
    @SerializedName("port")
    public final int getPort() {
        return port;
    }

    @Override
    @SerializedName("protocol")
    public final int getProtocol() {
        return protocol;
    }

    @Override
    @SerializedName("packets_sent")
    public final long getPacketsSent() {
        return packetsSent;
    }

    @Override
    @SerializedName("packets_received")
    public final long getPacketsReceived() {
        return packetsReceived;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats) {
            NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats that =
                    (NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats) o;
            // All four values are primitives compared with ==, checking port, protocol, sent and
            // received in turn. The first mismatch ends the comparison.
            return port == that.getPort()
                    && protocol == that.getProtocol()
                    && packetsSent == that.getPacketsSent()
                    && packetsReceived == that.getPacketsReceived();
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int h = 1;
        h *= 1000003;
        // The int fields go into the hash unchanged, while the longs below are first folded to 32
        // bits. For example, port 53 is XORed into 1000003, the value after the first multiply.
        h ^= port;
        h *= 1000003;
        h ^= protocol;
        h *= 1000003;
        h ^= (int) ((packetsSent >>> 32) ^ packetsSent);
        h *= 1000003;
        h ^= (int) ((packetsReceived >>> 32) ^ packetsReceived);
        return h;
    }

    @Override
    public final String toString() {
        return "EndpointStats{port=" + port + ", protocol=" + protocol + ", packetsSent=" + packetsSent
                + ", packetsReceived=" + packetsReceived + "}";
    }
}
