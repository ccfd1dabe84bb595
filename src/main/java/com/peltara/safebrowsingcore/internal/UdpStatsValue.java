/*
 * Holds thirteen UDP counters as final longs set once by the constructor, and returns each through
 * an overridden getter that carries its snake_case JSON name. equals, hashCode and toString all
 * work over the full set of counters. equals compares through the other object's getters, so any
 * UdpStats with the same thirteen values counts as equal. hashCode combines the same thirteen
 * values, so equal objects hash alike. All of these methods are final, so subclasses cannot change
 * them.
 */
package com.peltara.safebrowsingcore.internal;

import com.google.gson.annotations.SerializedName;

/**
 * Declared abstract, so instances come only from subclasses.
 */
public abstract class UdpStatsValue extends NetworkStatsSnapshot.UdpStats {
    /**
     * Every counter is a primitive long, so none can be null and an unset value is 0.
     */
    public final long packetsIntercepted;
    public final long icmpUnreachSent;
    public final long datagramsSent;
    public final long datagramsReceived;
    public final long forwardSendError;
    public final long forwardRecvErrorRecoverable;
    public final long forwardRecvError;
    public final long bytesSentForward;
    public final long bytesReceivedForward;
    public final long unreachableNetwork;
    public final long unreachableHost;
    public final long unreachableProtocol;
    public final long unreachablePort;

    /**
     * All arguments are positional longs, so swapping two of them in a call still compiles. Their
     * order matches the fields, the getters and toString.
     */
    public UdpStatsValue(long packetsIntercepted,
                         long icmpUnreachSent,
                         long datagramsSent,
                         long datagramsReceived,
                         long forwardSendError,
                         long forwardRecvErrorRecoverable,
                         long forwardRecvError,
                         long bytesSentForward,
                         long bytesReceivedForward,
                         long unreachableNetwork,
                         long unreachableHost,
                         long unreachableProtocol,
                         long unreachablePort) {
        this.packetsIntercepted = packetsIntercepted;
        this.icmpUnreachSent = icmpUnreachSent;
        this.datagramsSent = datagramsSent;
        this.datagramsReceived = datagramsReceived;
        this.forwardSendError = forwardSendError;
        this.forwardRecvErrorRecoverable = forwardRecvErrorRecoverable;
        this.forwardRecvError = forwardRecvError;
        this.bytesSentForward = bytesSentForward;
        this.bytesReceivedForward = bytesReceivedForward;
        this.unreachableNetwork = unreachableNetwork;
        this.unreachableHost = unreachableHost;
        this.unreachableProtocol = unreachableProtocol;
        this.unreachablePort = unreachablePort;
    }

    /**
     * Each getter returns its field unchanged and carries the snake_case key given in its
     * annotation, here packets_intercepted.
     */
    @Override
    @SerializedName("packets_intercepted")
    public final long getPacketsIntercepted() {
        return packetsIntercepted;
    }

    @Override
    @SerializedName("icmp_unreach_sent")
    public final long getIcmpUnreachSent() {
        return icmpUnreachSent;
    }

    @Override
    @SerializedName("datagrams_sent")
    public final long getDatagramsSent() {
        return datagramsSent;
    }

    @Override
    @SerializedName("datagrams_received")
    public final long getDatagramsReceived() {
        return datagramsReceived;
    }

    @Override
    @SerializedName("forward_send_error")
    public final long getForwardSendError() {
        return forwardSendError;
    }

    /**
     * forwardRecvErrorRecoverable and forwardRecvError are separate counters with separate keys;
     * nothing in this class adds one into the other.
     */
    @Override
    @SerializedName("forward_recv_error_recoverable")
    public final long getForwardRecvErrorRecoverable() {
        return forwardRecvErrorRecoverable;
    }

    @Override
    @SerializedName("forward_recv_error")
    public final long getForwardRecvError() {
        return forwardRecvError;
    }

    @Override
    @SerializedName("bytes_sent_forward")
    public final long getBytesSentForward() {
        return bytesSentForward;
    }

    @Override
    @SerializedName("bytes_received_forward")
    public final long getBytesReceivedForward() {
        return bytesReceivedForward;
    }

    @Override
    @SerializedName("unreachable_network")
    public final long getUnreachableNetwork() {
        return unreachableNetwork;
    }

    @Override
    @SerializedName("unreachable_host")
    public final long getUnreachableHost() {
        return unreachableHost;
    }

    @Override
    @SerializedName("unreachable_protocol")
    public final long getUnreachableProtocol() {
        return unreachableProtocol;
    }

    @Override
    @SerializedName("unreachable_port")
    public final long getUnreachablePort() {
        return unreachablePort;
    }

    /**
     * Stops at the first counter that differs; a null or non-UdpStats argument returns false
     * through the instanceof test.
     */
    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof NetworkStatsSnapshot.UdpStats) {
            NetworkStatsSnapshot.UdpStats that = (NetworkStatsSnapshot.UdpStats) o;
            return packetsIntercepted == that.getPacketsIntercepted()
                    && icmpUnreachSent == that.getIcmpUnreachSent()
                    && datagramsSent == that.getDatagramsSent()
                    && datagramsReceived == that.getDatagramsReceived()
                    && forwardSendError == that.getForwardSendError()
                    && forwardRecvErrorRecoverable == that.getForwardRecvErrorRecoverable()
                    && forwardRecvError == that.getForwardRecvError()
                    && bytesSentForward == that.getBytesSentForward()
                    && bytesReceivedForward == that.getBytesReceivedForward()
                    && unreachableNetwork == that.getUnreachableNetwork()
                    && unreachableHost == that.getUnreachableHost()
                    && unreachableProtocol == that.getUnreachableProtocol()
                    && unreachablePort == that.getUnreachablePort();
        }
        return false;
    }

    /**
     * Uses the same scheme as TlsStatsValue over thirteen fields: multiply by 1000003, then XOR in
     * the field folded with v ^ (v >>> 32). For example, a field of -1 folds to 0, because its
     * high and low halves are both all ones. Field order matters, so swapping two values usually
     * changes the hash.
     */
    @Override
    public final int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= (int) (packetsIntercepted ^ packetsIntercepted >>> 32);
        h *= 1000003;
        h ^= (int) (icmpUnreachSent ^ icmpUnreachSent >>> 32);
        h *= 1000003;
        h ^= (int) (datagramsSent ^ datagramsSent >>> 32);
        h *= 1000003;
        h ^= (int) (datagramsReceived ^ datagramsReceived >>> 32);
        h *= 1000003;
        h ^= (int) (forwardSendError ^ forwardSendError >>> 32);
        h *= 1000003;
        h ^= (int) (forwardRecvErrorRecoverable ^ forwardRecvErrorRecoverable >>> 32);
        h *= 1000003;
        h ^= (int) (forwardRecvError ^ forwardRecvError >>> 32);
        h *= 1000003;
        h ^= (int) (bytesSentForward ^ bytesSentForward >>> 32);
        h *= 1000003;
        h ^= (int) (bytesReceivedForward ^ bytesReceivedForward >>> 32);
        h *= 1000003;
        h ^= (int) (unreachableNetwork ^ unreachableNetwork >>> 32);
        h *= 1000003;
        h ^= (int) (unreachableHost ^ unreachableHost >>> 32);
        h *= 1000003;
        h ^= (int) (unreachableProtocol ^ unreachableProtocol >>> 32);
        h *= 1000003;
        h ^= (int) (unreachablePort ^ unreachablePort >>> 32);
        return h;
    }

    /**
     * Prints every counter in field order as a plain decimal number.
     */
    @Override
    public final String toString() {
        return "UdpStats{packetsIntercepted=" + packetsIntercepted + ", icmpUnreachSent=" + icmpUnreachSent
                + ", datagramsSent=" + datagramsSent + ", datagramsReceived=" + datagramsReceived
                + ", forwardSendError=" + forwardSendError + ", forwardRecvErrorRecoverable="
                + forwardRecvErrorRecoverable + ", forwardRecvError=" + forwardRecvError + ", bytesSentForward="
                + bytesSentForward + ", bytesReceivedForward=" + bytesReceivedForward + ", unreachableNetwork="
                + unreachableNetwork + ", unreachableHost=" + unreachableHost + ", unreachableProtocol="
                + unreachableProtocol + ", unreachablePort=" + unreachablePort + "}";
    }
}
