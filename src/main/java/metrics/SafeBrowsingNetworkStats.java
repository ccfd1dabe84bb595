package metrics;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.INT32;
import static com.squareup.wire.Message.Datatype.INT64;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Packet statistics of the safe browsing VPN over one report period.
 */
public final class SafeBrowsingNetworkStats extends Message {

    public static final String DEFAULT_START_TIME = "";
    public static final String DEFAULT_END_TIME = "";

    @ProtoField(tag = 1, type = STRING)
    public final String start_time;

    @ProtoField(tag = 2, type = STRING)
    public final String end_time;

    @ProtoField(messageType = TCPStats.class, tag = 3)
    public final TCPStats tcp_stats;

    @ProtoField(messageType = UDPStats.class, tag = 4)
    public final UDPStats udp_stats;

    @ProtoField(messageType = FlowStats.class, tag = 5)
    public final FlowStats flow_stats;

    @ProtoField(messageType = HTTPStats.class, tag = 6)
    public final HTTPStats http_stats;

    @ProtoField(messageType = TLSStats.class, tag = 7)
    public final TLSStats tls_stats;

    @ProtoField(messageType = DNSStats.class, tag = 8)
    public final DNSStats dns_stats;

    @ProtoField(messageType = DispatcherStats.class, tag = 9)
    public final DispatcherStats dispatcher_stats;

    public SafeBrowsingNetworkStats(Builder builder) {
        this(builder.start_time, builder.end_time, builder.tcp_stats, builder.udp_stats, builder.flow_stats, builder.http_stats, builder.tls_stats, builder.dns_stats, builder.dispatcher_stats);
        setBuilder(builder);
    }

    public SafeBrowsingNetworkStats(String start_time, String end_time, TCPStats tcp_stats, UDPStats udp_stats, FlowStats flow_stats, HTTPStats http_stats, TLSStats tls_stats, DNSStats dns_stats, DispatcherStats dispatcher_stats) {
        this.start_time = start_time;
        this.end_time = end_time;
        this.tcp_stats = tcp_stats;
        this.udp_stats = udp_stats;
        this.flow_stats = flow_stats;
        this.http_stats = http_stats;
        this.tls_stats = tls_stats;
        this.dns_stats = dns_stats;
        this.dispatcher_stats = dispatcher_stats;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof SafeBrowsingNetworkStats)) return false;
        SafeBrowsingNetworkStats o = (SafeBrowsingNetworkStats) other;
        return equals(start_time, o.start_time)
                && equals(end_time, o.end_time)
                && equals(tcp_stats, o.tcp_stats)
                && equals(udp_stats, o.udp_stats)
                && equals(flow_stats, o.flow_stats)
                && equals(http_stats, o.http_stats)
                && equals(tls_stats, o.tls_stats)
                && equals(dns_stats, o.dns_stats)
                && equals(dispatcher_stats, o.dispatcher_stats);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = start_time != null ? start_time.hashCode() : 0;
            result = result * 37 + (end_time != null ? end_time.hashCode() : 0);
            result = result * 37 + (tcp_stats != null ? tcp_stats.hashCode() : 0);
            result = result * 37 + (udp_stats != null ? udp_stats.hashCode() : 0);
            result = result * 37 + (flow_stats != null ? flow_stats.hashCode() : 0);
            result = result * 37 + (http_stats != null ? http_stats.hashCode() : 0);
            result = result * 37 + (tls_stats != null ? tls_stats.hashCode() : 0);
            result = result * 37 + (dns_stats != null ? dns_stats.hashCode() : 0);
            result = result * 37 + (dispatcher_stats != null ? dispatcher_stats.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<SafeBrowsingNetworkStats> {

        public String start_time;
        public String end_time;
        public TCPStats tcp_stats;
        public UDPStats udp_stats;
        public FlowStats flow_stats;
        public HTTPStats http_stats;
        public TLSStats tls_stats;
        public DNSStats dns_stats;
        public DispatcherStats dispatcher_stats;

        public Builder() {
        }

        public Builder(SafeBrowsingNetworkStats message) {
            super(message);
            if (message == null) return;
            this.start_time = message.start_time;
            this.end_time = message.end_time;
            this.tcp_stats = message.tcp_stats;
            this.udp_stats = message.udp_stats;
            this.flow_stats = message.flow_stats;
            this.http_stats = message.http_stats;
            this.tls_stats = message.tls_stats;
            this.dns_stats = message.dns_stats;
            this.dispatcher_stats = message.dispatcher_stats;
        }

        public Builder start_time(String start_time) {
            this.start_time = start_time;
            return this;
        }

        public Builder end_time(String end_time) {
            this.end_time = end_time;
            return this;
        }

        public Builder tcp_stats(TCPStats tcp_stats) {
            this.tcp_stats = tcp_stats;
            return this;
        }

        public Builder udp_stats(UDPStats udp_stats) {
            this.udp_stats = udp_stats;
            return this;
        }

        public Builder flow_stats(FlowStats flow_stats) {
            this.flow_stats = flow_stats;
            return this;
        }

        public Builder http_stats(HTTPStats http_stats) {
            this.http_stats = http_stats;
            return this;
        }

        public Builder tls_stats(TLSStats tls_stats) {
            this.tls_stats = tls_stats;
            return this;
        }

        public Builder dns_stats(DNSStats dns_stats) {
            this.dns_stats = dns_stats;
            return this;
        }

        public Builder dispatcher_stats(DispatcherStats dispatcher_stats) {
            this.dispatcher_stats = dispatcher_stats;
            return this;
        }

        @Override
        public SafeBrowsingNetworkStats build() {
            return new SafeBrowsingNetworkStats(this);
        }
    }

    public static final class TCPStats extends Message {

        public static final Long DEFAULT_RST_SENT = 0L;
        public static final Long DEFAULT_RST_RECEIVED = 0L;
        public static final Long DEFAULT_FIN_SENT = 0L;
        public static final Long DEFAULT_FIN_RECEIVED_ESTABLISHED = 0L;
        public static final Long DEFAULT_FIN_RECEIVED_FIN_WAIT2 = 0L;
        public static final Long DEFAULT_FIN_WAIT2_RECEIVED_OTHER = 0L;
        public static final Long DEFAULT_LAST_ACK_RECEIVED = 0L;
        public static final Long DEFAULT_WINDOW_CLOSED = 0L;
        public static final Long DEFAULT_WINDOW_OPEN = 0L;
        public static final Long DEFAULT_MISSING_SEGMENT = 0L;
        public static final Long DEFAULT_DUPLICATE_SEGMENT = 0L;
        public static final Long DEFAULT_SEGMENTS_FORWARDED = 0L;
        public static final Long DEFAULT_SEGMENTS_RECEIVED_CONNECTING = 0L;
        public static final Long DEFAULT_FULL_FORWARD = 0L;
        public static final Long DEFAULT_PARTIAL_FORWARD = 0L;
        public static final Long DEFAULT_FORWARD_RECOVERABLE_ERROR = 0L;
        public static final Long DEFAULT_FORWARD_UNRECOVERABLE_ERROR = 0L;
        public static final Long DEFAULT_FORWARD_RECV_RECOVERABLE_ERROR = 0L;
        public static final Long DEFAULT_FORWARD_RECV_UNRECOVERABLE_ERROR = 0L;
        public static final Long DEFAULT_FORWARD_RECV_EOS = 0L;
        public static final Long DEFAULT_FORWARD_DESCRIPTOR_ERROR = 0L;
        public static final Long DEFAULT_BYTES_SENT_FORWARD = 0L;
        public static final Long DEFAULT_BYTES_RECEIVED_FORWARD = 0L;

        @ProtoField(tag = 1, type = INT64)
        public final Long rst_sent;

        @ProtoField(tag = 2, type = INT64)
        public final Long rst_received;

        @ProtoField(tag = 3, type = INT64)
        public final Long fin_sent;

        @ProtoField(tag = 4, type = INT64)
        public final Long fin_received_established;

        @ProtoField(tag = 5, type = INT64)
        public final Long fin_received_fin_wait2;

        @ProtoField(tag = 6, type = INT64)
        public final Long fin_wait2_received_other;

        @ProtoField(tag = 7, type = INT64)
        public final Long last_ack_received;

        @ProtoField(tag = 8, type = INT64)
        public final Long window_closed;

        @ProtoField(tag = 9, type = INT64)
        public final Long window_open;

        @ProtoField(tag = 10, type = INT64)
        public final Long missing_segment;

        @ProtoField(tag = 11, type = INT64)
        public final Long duplicate_segment;

        @ProtoField(tag = 12, type = INT64)
        public final Long segments_forwarded;

        @ProtoField(tag = 13, type = INT64)
        public final Long segments_received_connecting;

        @ProtoField(tag = 14, type = INT64)
        public final Long full_forward;

        @ProtoField(tag = 15, type = INT64)
        public final Long partial_forward;

        @ProtoField(tag = 16, type = INT64)
        public final Long forward_recoverable_error;

        @ProtoField(tag = 17, type = INT64)
        public final Long forward_unrecoverable_error;

        @ProtoField(tag = 18, type = INT64)
        public final Long forward_recv_recoverable_error;

        @ProtoField(tag = 19, type = INT64)
        public final Long forward_recv_unrecoverable_error;

        @ProtoField(tag = 20, type = INT64)
        public final Long forward_recv_eos;

        @ProtoField(tag = 21, type = INT64)
        public final Long forward_descriptor_error;

        @ProtoField(tag = 22, type = INT64)
        public final Long bytes_sent_forward;

        @ProtoField(tag = 23, type = INT64)
        public final Long bytes_received_forward;

        public TCPStats(Builder builder) {
            this(builder.rst_sent, builder.rst_received, builder.fin_sent, builder.fin_received_established, builder.fin_received_fin_wait2, builder.fin_wait2_received_other, builder.last_ack_received, builder.window_closed, builder.window_open, builder.missing_segment, builder.duplicate_segment, builder.segments_forwarded, builder.segments_received_connecting, builder.full_forward, builder.partial_forward, builder.forward_recoverable_error, builder.forward_unrecoverable_error, builder.forward_recv_recoverable_error, builder.forward_recv_unrecoverable_error, builder.forward_recv_eos, builder.forward_descriptor_error, builder.bytes_sent_forward, builder.bytes_received_forward);
            setBuilder(builder);
        }

        public TCPStats(Long rst_sent, Long rst_received, Long fin_sent, Long fin_received_established, Long fin_received_fin_wait2, Long fin_wait2_received_other, Long last_ack_received, Long window_closed, Long window_open, Long missing_segment, Long duplicate_segment, Long segments_forwarded, Long segments_received_connecting, Long full_forward, Long partial_forward, Long forward_recoverable_error, Long forward_unrecoverable_error, Long forward_recv_recoverable_error, Long forward_recv_unrecoverable_error, Long forward_recv_eos, Long forward_descriptor_error, Long bytes_sent_forward, Long bytes_received_forward) {
            this.rst_sent = rst_sent;
            this.rst_received = rst_received;
            this.fin_sent = fin_sent;
            this.fin_received_established = fin_received_established;
            this.fin_received_fin_wait2 = fin_received_fin_wait2;
            this.fin_wait2_received_other = fin_wait2_received_other;
            this.last_ack_received = last_ack_received;
            this.window_closed = window_closed;
            this.window_open = window_open;
            this.missing_segment = missing_segment;
            this.duplicate_segment = duplicate_segment;
            this.segments_forwarded = segments_forwarded;
            this.segments_received_connecting = segments_received_connecting;
            this.full_forward = full_forward;
            this.partial_forward = partial_forward;
            this.forward_recoverable_error = forward_recoverable_error;
            this.forward_unrecoverable_error = forward_unrecoverable_error;
            this.forward_recv_recoverable_error = forward_recv_recoverable_error;
            this.forward_recv_unrecoverable_error = forward_recv_unrecoverable_error;
            this.forward_recv_eos = forward_recv_eos;
            this.forward_descriptor_error = forward_descriptor_error;
            this.bytes_sent_forward = bytes_sent_forward;
            this.bytes_received_forward = bytes_received_forward;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof TCPStats)) return false;
            TCPStats o = (TCPStats) other;
            return equals(rst_sent, o.rst_sent)
                    && equals(rst_received, o.rst_received)
                    && equals(fin_sent, o.fin_sent)
                    && equals(fin_received_established, o.fin_received_established)
                    && equals(fin_received_fin_wait2, o.fin_received_fin_wait2)
                    && equals(fin_wait2_received_other, o.fin_wait2_received_other)
                    && equals(last_ack_received, o.last_ack_received)
                    && equals(window_closed, o.window_closed)
                    && equals(window_open, o.window_open)
                    && equals(missing_segment, o.missing_segment)
                    && equals(duplicate_segment, o.duplicate_segment)
                    && equals(segments_forwarded, o.segments_forwarded)
                    && equals(segments_received_connecting, o.segments_received_connecting)
                    && equals(full_forward, o.full_forward)
                    && equals(partial_forward, o.partial_forward)
                    && equals(forward_recoverable_error, o.forward_recoverable_error)
                    && equals(forward_unrecoverable_error, o.forward_unrecoverable_error)
                    && equals(forward_recv_recoverable_error, o.forward_recv_recoverable_error)
                    && equals(forward_recv_unrecoverable_error, o.forward_recv_unrecoverable_error)
                    && equals(forward_recv_eos, o.forward_recv_eos)
                    && equals(forward_descriptor_error, o.forward_descriptor_error)
                    && equals(bytes_sent_forward, o.bytes_sent_forward)
                    && equals(bytes_received_forward, o.bytes_received_forward);
        }

        @Override
        public int hashCode() {
            int result = hashCode;
            if (result == 0) {
                result = rst_sent != null ? rst_sent.hashCode() : 0;
                result = result * 37 + (rst_received != null ? rst_received.hashCode() : 0);
                result = result * 37 + (fin_sent != null ? fin_sent.hashCode() : 0);
                result = result * 37 + (fin_received_established != null ? fin_received_established.hashCode() : 0);
                result = result * 37 + (fin_received_fin_wait2 != null ? fin_received_fin_wait2.hashCode() : 0);
                result = result * 37 + (fin_wait2_received_other != null ? fin_wait2_received_other.hashCode() : 0);
                result = result * 37 + (last_ack_received != null ? last_ack_received.hashCode() : 0);
                result = result * 37 + (window_closed != null ? window_closed.hashCode() : 0);
                result = result * 37 + (window_open != null ? window_open.hashCode() : 0);
                result = result * 37 + (missing_segment != null ? missing_segment.hashCode() : 0);
                result = result * 37 + (duplicate_segment != null ? duplicate_segment.hashCode() : 0);
                result = result * 37 + (segments_forwarded != null ? segments_forwarded.hashCode() : 0);
                result = result * 37 + (segments_received_connecting != null ? segments_received_connecting.hashCode() : 0);
                result = result * 37 + (full_forward != null ? full_forward.hashCode() : 0);
                result = result * 37 + (partial_forward != null ? partial_forward.hashCode() : 0);
                result = result * 37 + (forward_recoverable_error != null ? forward_recoverable_error.hashCode() : 0);
                result = result * 37 + (forward_unrecoverable_error != null ? forward_unrecoverable_error.hashCode() : 0);
                result = result * 37 + (forward_recv_recoverable_error != null ? forward_recv_recoverable_error.hashCode() : 0);
                result = result * 37 + (forward_recv_unrecoverable_error != null ? forward_recv_unrecoverable_error.hashCode() : 0);
                result = result * 37 + (forward_recv_eos != null ? forward_recv_eos.hashCode() : 0);
                result = result * 37 + (forward_descriptor_error != null ? forward_descriptor_error.hashCode() : 0);
                result = result * 37 + (bytes_sent_forward != null ? bytes_sent_forward.hashCode() : 0);
                result = result * 37 + (bytes_received_forward != null ? bytes_received_forward.hashCode() : 0);
                hashCode = result;
            }
            return result;
        }

        public static final class Builder extends Message.Builder<TCPStats> {

            public Long rst_sent;
            public Long rst_received;
            public Long fin_sent;
            public Long fin_received_established;
            public Long fin_received_fin_wait2;
            public Long fin_wait2_received_other;
            public Long last_ack_received;
            public Long window_closed;
            public Long window_open;
            public Long missing_segment;
            public Long duplicate_segment;
            public Long segments_forwarded;
            public Long segments_received_connecting;
            public Long full_forward;
            public Long partial_forward;
            public Long forward_recoverable_error;
            public Long forward_unrecoverable_error;
            public Long forward_recv_recoverable_error;
            public Long forward_recv_unrecoverable_error;
            public Long forward_recv_eos;
            public Long forward_descriptor_error;
            public Long bytes_sent_forward;
            public Long bytes_received_forward;

            public Builder() {
            }

            public Builder(TCPStats message) {
                super(message);
                if (message == null) return;
                this.rst_sent = message.rst_sent;
                this.rst_received = message.rst_received;
                this.fin_sent = message.fin_sent;
                this.fin_received_established = message.fin_received_established;
                this.fin_received_fin_wait2 = message.fin_received_fin_wait2;
                this.fin_wait2_received_other = message.fin_wait2_received_other;
                this.last_ack_received = message.last_ack_received;
                this.window_closed = message.window_closed;
                this.window_open = message.window_open;
                this.missing_segment = message.missing_segment;
                this.duplicate_segment = message.duplicate_segment;
                this.segments_forwarded = message.segments_forwarded;
                this.segments_received_connecting = message.segments_received_connecting;
                this.full_forward = message.full_forward;
                this.partial_forward = message.partial_forward;
                this.forward_recoverable_error = message.forward_recoverable_error;
                this.forward_unrecoverable_error = message.forward_unrecoverable_error;
                this.forward_recv_recoverable_error = message.forward_recv_recoverable_error;
                this.forward_recv_unrecoverable_error = message.forward_recv_unrecoverable_error;
                this.forward_recv_eos = message.forward_recv_eos;
                this.forward_descriptor_error = message.forward_descriptor_error;
                this.bytes_sent_forward = message.bytes_sent_forward;
                this.bytes_received_forward = message.bytes_received_forward;
            }

            public Builder rst_sent(Long rst_sent) {
                this.rst_sent = rst_sent;
                return this;
            }

            public Builder rst_received(Long rst_received) {
                this.rst_received = rst_received;
                return this;
            }

            public Builder fin_sent(Long fin_sent) {
                this.fin_sent = fin_sent;
                return this;
            }

            public Builder fin_received_established(Long fin_received_established) {
                this.fin_received_established = fin_received_established;
                return this;
            }

            public Builder fin_received_fin_wait2(Long fin_received_fin_wait2) {
                this.fin_received_fin_wait2 = fin_received_fin_wait2;
                return this;
            }

            public Builder fin_wait2_received_other(Long fin_wait2_received_other) {
                this.fin_wait2_received_other = fin_wait2_received_other;
                return this;
            }

            public Builder last_ack_received(Long last_ack_received) {
                this.last_ack_received = last_ack_received;
                return this;
            }

            public Builder window_closed(Long window_closed) {
                this.window_closed = window_closed;
                return this;
            }

            public Builder window_open(Long window_open) {
                this.window_open = window_open;
                return this;
            }

            public Builder missing_segment(Long missing_segment) {
                this.missing_segment = missing_segment;
                return this;
            }

            public Builder duplicate_segment(Long duplicate_segment) {
                this.duplicate_segment = duplicate_segment;
                return this;
            }

            public Builder segments_forwarded(Long segments_forwarded) {
                this.segments_forwarded = segments_forwarded;
                return this;
            }

            public Builder segments_received_connecting(Long segments_received_connecting) {
                this.segments_received_connecting = segments_received_connecting;
                return this;
            }

            public Builder full_forward(Long full_forward) {
                this.full_forward = full_forward;
                return this;
            }

            public Builder partial_forward(Long partial_forward) {
                this.partial_forward = partial_forward;
                return this;
            }

            public Builder forward_recoverable_error(Long forward_recoverable_error) {
                this.forward_recoverable_error = forward_recoverable_error;
                return this;
            }

            public Builder forward_unrecoverable_error(Long forward_unrecoverable_error) {
                this.forward_unrecoverable_error = forward_unrecoverable_error;
                return this;
            }

            public Builder forward_recv_recoverable_error(Long forward_recv_recoverable_error) {
                this.forward_recv_recoverable_error = forward_recv_recoverable_error;
                return this;
            }

            public Builder forward_recv_unrecoverable_error(Long forward_recv_unrecoverable_error) {
                this.forward_recv_unrecoverable_error = forward_recv_unrecoverable_error;
                return this;
            }

            public Builder forward_recv_eos(Long forward_recv_eos) {
                this.forward_recv_eos = forward_recv_eos;
                return this;
            }

            public Builder forward_descriptor_error(Long forward_descriptor_error) {
                this.forward_descriptor_error = forward_descriptor_error;
                return this;
            }

            public Builder bytes_sent_forward(Long bytes_sent_forward) {
                this.bytes_sent_forward = bytes_sent_forward;
                return this;
            }

            public Builder bytes_received_forward(Long bytes_received_forward) {
                this.bytes_received_forward = bytes_received_forward;
                return this;
            }

            @Override
            public TCPStats build() {
                return new TCPStats(this);
            }
        }
    }

    public static final class UDPStats extends Message {

        public static final Long DEFAULT_PACKETS_INTERCEPTED = 0L;
        public static final Long DEFAULT_ICMP_UNREACH_SENT = 0L;
        public static final Long DEFAULT_DATAGRAMS_SENT = 0L;
        public static final Long DEFAULT_DATAGRAMS_RECEIVED = 0L;
        public static final Long DEFAULT_FORWARD_SEND_ERROR = 0L;
        public static final Long DEFAULT_FORWARD_RECV_ERROR_RECOVERABLE = 0L;
        public static final Long DEFAULT_FORWARD_RECV_ERROR = 0L;
        public static final Long DEFAULT_BYTES_SENT_FORWARD = 0L;
        public static final Long DEFAULT_BYTES_RECEIVED_FORWARD = 0L;
        public static final Long DEFAULT_UNREACHABLE_NETWORK = 0L;
        public static final Long DEFAULT_UNREACHABLE_HOST = 0L;
        public static final Long DEFAULT_UNREACHABLE_PROTOCOL = 0L;
        public static final Long DEFAULT_UNREACHABLE_PORT = 0L;

        @ProtoField(tag = 1, type = INT64)
        public final Long packets_intercepted;

        @ProtoField(tag = 2, type = INT64)
        public final Long icmp_unreach_sent;

        @ProtoField(tag = 3, type = INT64)
        public final Long datagrams_sent;

        @ProtoField(tag = 4, type = INT64)
        public final Long datagrams_received;

        @ProtoField(tag = 5, type = INT64)
        public final Long forward_send_error;

        @ProtoField(tag = 6, type = INT64)
        public final Long forward_recv_error_recoverable;

        @ProtoField(tag = 7, type = INT64)
        public final Long forward_recv_error;

        @ProtoField(tag = 8, type = INT64)
        public final Long bytes_sent_forward;

        @ProtoField(tag = 9, type = INT64)
        public final Long bytes_received_forward;

        @ProtoField(tag = 10, type = INT64)
        public final Long unreachable_network;

        @ProtoField(tag = 11, type = INT64)
        public final Long unreachable_host;

        @ProtoField(tag = 12, type = INT64)
        public final Long unreachable_protocol;

        @ProtoField(tag = 13, type = INT64)
        public final Long unreachable_port;

        public UDPStats(Builder builder) {
            this(builder.packets_intercepted, builder.icmp_unreach_sent, builder.datagrams_sent, builder.datagrams_received, builder.forward_send_error, builder.forward_recv_error_recoverable, builder.forward_recv_error, builder.bytes_sent_forward, builder.bytes_received_forward, builder.unreachable_network, builder.unreachable_host, builder.unreachable_protocol, builder.unreachable_port);
            setBuilder(builder);
        }

        public UDPStats(Long packets_intercepted, Long icmp_unreach_sent, Long datagrams_sent, Long datagrams_received, Long forward_send_error, Long forward_recv_error_recoverable, Long forward_recv_error, Long bytes_sent_forward, Long bytes_received_forward, Long unreachable_network, Long unreachable_host, Long unreachable_protocol, Long unreachable_port) {
            this.packets_intercepted = packets_intercepted;
            this.icmp_unreach_sent = icmp_unreach_sent;
            this.datagrams_sent = datagrams_sent;
            this.datagrams_received = datagrams_received;
            this.forward_send_error = forward_send_error;
            this.forward_recv_error_recoverable = forward_recv_error_recoverable;
            this.forward_recv_error = forward_recv_error;
            this.bytes_sent_forward = bytes_sent_forward;
            this.bytes_received_forward = bytes_received_forward;
            this.unreachable_network = unreachable_network;
            this.unreachable_host = unreachable_host;
            this.unreachable_protocol = unreachable_protocol;
            this.unreachable_port = unreachable_port;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof UDPStats)) return false;
            UDPStats o = (UDPStats) other;
            return equals(packets_intercepted, o.packets_intercepted)
                    && equals(icmp_unreach_sent, o.icmp_unreach_sent)
                    && equals(datagrams_sent, o.datagrams_sent)
                    && equals(datagrams_received, o.datagrams_received)
                    && equals(forward_send_error, o.forward_send_error)
                    && equals(forward_recv_error_recoverable, o.forward_recv_error_recoverable)
                    && equals(forward_recv_error, o.forward_recv_error)
                    && equals(bytes_sent_forward, o.bytes_sent_forward)
                    && equals(bytes_received_forward, o.bytes_received_forward)
                    && equals(unreachable_network, o.unreachable_network)
                    && equals(unreachable_host, o.unreachable_host)
                    && equals(unreachable_protocol, o.unreachable_protocol)
                    && equals(unreachable_port, o.unreachable_port);
        }

        @Override
        public int hashCode() {
            int result = hashCode;
            if (result == 0) {
                result = packets_intercepted != null ? packets_intercepted.hashCode() : 0;
                result = result * 37 + (icmp_unreach_sent != null ? icmp_unreach_sent.hashCode() : 0);
                result = result * 37 + (datagrams_sent != null ? datagrams_sent.hashCode() : 0);
                result = result * 37 + (datagrams_received != null ? datagrams_received.hashCode() : 0);
                result = result * 37 + (forward_send_error != null ? forward_send_error.hashCode() : 0);
                result = result * 37 + (forward_recv_error_recoverable != null ? forward_recv_error_recoverable.hashCode() : 0);
                result = result * 37 + (forward_recv_error != null ? forward_recv_error.hashCode() : 0);
                result = result * 37 + (bytes_sent_forward != null ? bytes_sent_forward.hashCode() : 0);
                result = result * 37 + (bytes_received_forward != null ? bytes_received_forward.hashCode() : 0);
                result = result * 37 + (unreachable_network != null ? unreachable_network.hashCode() : 0);
                result = result * 37 + (unreachable_host != null ? unreachable_host.hashCode() : 0);
                result = result * 37 + (unreachable_protocol != null ? unreachable_protocol.hashCode() : 0);
                result = result * 37 + (unreachable_port != null ? unreachable_port.hashCode() : 0);
                hashCode = result;
            }
            return result;
        }

        public static final class Builder extends Message.Builder<UDPStats> {

            public Long packets_intercepted;
            public Long icmp_unreach_sent;
            public Long datagrams_sent;
            public Long datagrams_received;
            public Long forward_send_error;
            public Long forward_recv_error_recoverable;
            public Long forward_recv_error;
            public Long bytes_sent_forward;
            public Long bytes_received_forward;
            public Long unreachable_network;
            public Long unreachable_host;
            public Long unreachable_protocol;
            public Long unreachable_port;

            public Builder() {
            }

            public Builder(UDPStats message) {
                super(message);
                if (message == null) return;
                this.packets_intercepted = message.packets_intercepted;
                this.icmp_unreach_sent = message.icmp_unreach_sent;
                this.datagrams_sent = message.datagrams_sent;
                this.datagrams_received = message.datagrams_received;
                this.forward_send_error = message.forward_send_error;
                this.forward_recv_error_recoverable = message.forward_recv_error_recoverable;
                this.forward_recv_error = message.forward_recv_error;
                this.bytes_sent_forward = message.bytes_sent_forward;
                this.bytes_received_forward = message.bytes_received_forward;
                this.unreachable_network = message.unreachable_network;
                this.unreachable_host = message.unreachable_host;
                this.unreachable_protocol = message.unreachable_protocol;
                this.unreachable_port = message.unreachable_port;
            }

            public Builder packets_intercepted(Long packets_intercepted) {
                this.packets_intercepted = packets_intercepted;
                return this;
            }

            public Builder icmp_unreach_sent(Long icmp_unreach_sent) {
                this.icmp_unreach_sent = icmp_unreach_sent;
                return this;
            }

            public Builder datagrams_sent(Long datagrams_sent) {
                this.datagrams_sent = datagrams_sent;
                return this;
            }

            public Builder datagrams_received(Long datagrams_received) {
                this.datagrams_received = datagrams_received;
                return this;
            }

            public Builder forward_send_error(Long forward_send_error) {
                this.forward_send_error = forward_send_error;
                return this;
            }

            public Builder forward_recv_error_recoverable(Long forward_recv_error_recoverable) {
                this.forward_recv_error_recoverable = forward_recv_error_recoverable;
                return this;
            }

            public Builder forward_recv_error(Long forward_recv_error) {
                this.forward_recv_error = forward_recv_error;
                return this;
            }

            public Builder bytes_sent_forward(Long bytes_sent_forward) {
                this.bytes_sent_forward = bytes_sent_forward;
                return this;
            }

            public Builder bytes_received_forward(Long bytes_received_forward) {
                this.bytes_received_forward = bytes_received_forward;
                return this;
            }

            public Builder unreachable_network(Long unreachable_network) {
                this.unreachable_network = unreachable_network;
                return this;
            }

            public Builder unreachable_host(Long unreachable_host) {
                this.unreachable_host = unreachable_host;
                return this;
            }

            public Builder unreachable_protocol(Long unreachable_protocol) {
                this.unreachable_protocol = unreachable_protocol;
                return this;
            }

            public Builder unreachable_port(Long unreachable_port) {
                this.unreachable_port = unreachable_port;
                return this;
            }

            @Override
            public UDPStats build() {
                return new UDPStats(this);
            }
        }
    }

    public static final class FlowStats extends Message {

        public static final Long DEFAULT_TCP_FLOWS_CREATED = 0L;
        public static final Long DEFAULT_UDP_FLOWS_CREATED = 0L;
        public static final Long DEFAULT_MAX_CONCURRENT_TCP_FLOWS = 0L;
        public static final Long DEFAULT_MAX_CONCURRENT_UDP_FLOWS = 0L;
        public static final Long DEFAULT_TCP_FLOWS_TIMED_OUT = 0L;
        public static final Long DEFAULT_UDP_FLOWS_TIMED_OUT = 0L;
        public static final Long DEFAULT_BYTES_SENT_TUNNEL = 0L;
        public static final Long DEFAULT_BYTES_RECEIVED_TUNNEL = 0L;
        public static final Long DEFAULT_UDP_FLOWS_PORT_BLOCKED = 0L;
        public static final Long DEFAULT_TCP_FLOWS_PORT_BLOCKED = 0L;

        @ProtoField(tag = 1, type = INT64)
        public final Long tcp_flows_created;

        @ProtoField(tag = 2, type = INT64)
        public final Long udp_flows_created;

        @ProtoField(tag = 3, type = INT64)
        public final Long max_concurrent_tcp_flows;

        @ProtoField(tag = 4, type = INT64)
        public final Long max_concurrent_udp_flows;

        @ProtoField(tag = 5, type = INT64)
        public final Long tcp_flows_timed_out;

        @ProtoField(tag = 6, type = INT64)
        public final Long udp_flows_timed_out;

        @ProtoField(tag = 7, type = INT64)
        public final Long bytes_sent_tunnel;

        @ProtoField(tag = 8, type = INT64)
        public final Long bytes_received_tunnel;

        @ProtoField(tag = 9, type = INT64)
        public final Long udp_flows_port_blocked;

        @ProtoField(tag = 10, type = INT64)
        public final Long tcp_flows_port_blocked;

        public FlowStats(Builder builder) {
            this(builder.tcp_flows_created, builder.udp_flows_created, builder.max_concurrent_tcp_flows, builder.max_concurrent_udp_flows, builder.tcp_flows_timed_out, builder.udp_flows_timed_out, builder.bytes_sent_tunnel, builder.bytes_received_tunnel, builder.udp_flows_port_blocked, builder.tcp_flows_port_blocked);
            setBuilder(builder);
        }

        public FlowStats(Long tcp_flows_created, Long udp_flows_created, Long max_concurrent_tcp_flows, Long max_concurrent_udp_flows, Long tcp_flows_timed_out, Long udp_flows_timed_out, Long bytes_sent_tunnel, Long bytes_received_tunnel, Long udp_flows_port_blocked, Long tcp_flows_port_blocked) {
            this.tcp_flows_created = tcp_flows_created;
            this.udp_flows_created = udp_flows_created;
            this.max_concurrent_tcp_flows = max_concurrent_tcp_flows;
            this.max_concurrent_udp_flows = max_concurrent_udp_flows;
            this.tcp_flows_timed_out = tcp_flows_timed_out;
            this.udp_flows_timed_out = udp_flows_timed_out;
            this.bytes_sent_tunnel = bytes_sent_tunnel;
            this.bytes_received_tunnel = bytes_received_tunnel;
            this.udp_flows_port_blocked = udp_flows_port_blocked;
            this.tcp_flows_port_blocked = tcp_flows_port_blocked;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof FlowStats)) return false;
            FlowStats o = (FlowStats) other;
            return equals(tcp_flows_created, o.tcp_flows_created)
                    && equals(udp_flows_created, o.udp_flows_created)
                    && equals(max_concurrent_tcp_flows, o.max_concurrent_tcp_flows)
                    && equals(max_concurrent_udp_flows, o.max_concurrent_udp_flows)
                    && equals(tcp_flows_timed_out, o.tcp_flows_timed_out)
                    && equals(udp_flows_timed_out, o.udp_flows_timed_out)
                    && equals(bytes_sent_tunnel, o.bytes_sent_tunnel)
                    && equals(bytes_received_tunnel, o.bytes_received_tunnel)
                    && equals(udp_flows_port_blocked, o.udp_flows_port_blocked)
                    && equals(tcp_flows_port_blocked, o.tcp_flows_port_blocked);
        }

        @Override
        public int hashCode() {
            int result = hashCode;
            if (result == 0) {
                result = tcp_flows_created != null ? tcp_flows_created.hashCode() : 0;
                result = result * 37 + (udp_flows_created != null ? udp_flows_created.hashCode() : 0);
                result = result * 37 + (max_concurrent_tcp_flows != null ? max_concurrent_tcp_flows.hashCode() : 0);
                result = result * 37 + (max_concurrent_udp_flows != null ? max_concurrent_udp_flows.hashCode() : 0);
                result = result * 37 + (tcp_flows_timed_out != null ? tcp_flows_timed_out.hashCode() : 0);
                result = result * 37 + (udp_flows_timed_out != null ? udp_flows_timed_out.hashCode() : 0);
                result = result * 37 + (bytes_sent_tunnel != null ? bytes_sent_tunnel.hashCode() : 0);
                result = result * 37 + (bytes_received_tunnel != null ? bytes_received_tunnel.hashCode() : 0);
                result = result * 37 + (udp_flows_port_blocked != null ? udp_flows_port_blocked.hashCode() : 0);
                result = result * 37 + (tcp_flows_port_blocked != null ? tcp_flows_port_blocked.hashCode() : 0);
                hashCode = result;
            }
            return result;
        }

        public static final class Builder extends Message.Builder<FlowStats> {

            public Long tcp_flows_created;
            public Long udp_flows_created;
            public Long max_concurrent_tcp_flows;
            public Long max_concurrent_udp_flows;
            public Long tcp_flows_timed_out;
            public Long udp_flows_timed_out;
            public Long bytes_sent_tunnel;
            public Long bytes_received_tunnel;
            public Long udp_flows_port_blocked;
            public Long tcp_flows_port_blocked;

            public Builder() {
            }

            public Builder(FlowStats message) {
                super(message);
                if (message == null) return;
                this.tcp_flows_created = message.tcp_flows_created;
                this.udp_flows_created = message.udp_flows_created;
                this.max_concurrent_tcp_flows = message.max_concurrent_tcp_flows;
                this.max_concurrent_udp_flows = message.max_concurrent_udp_flows;
                this.tcp_flows_timed_out = message.tcp_flows_timed_out;
                this.udp_flows_timed_out = message.udp_flows_timed_out;
                this.bytes_sent_tunnel = message.bytes_sent_tunnel;
                this.bytes_received_tunnel = message.bytes_received_tunnel;
                this.udp_flows_port_blocked = message.udp_flows_port_blocked;
                this.tcp_flows_port_blocked = message.tcp_flows_port_blocked;
            }

            public Builder tcp_flows_created(Long tcp_flows_created) {
                this.tcp_flows_created = tcp_flows_created;
                return this;
            }

            public Builder udp_flows_created(Long udp_flows_created) {
                this.udp_flows_created = udp_flows_created;
                return this;
            }

            public Builder max_concurrent_tcp_flows(Long max_concurrent_tcp_flows) {
                this.max_concurrent_tcp_flows = max_concurrent_tcp_flows;
                return this;
            }

            public Builder max_concurrent_udp_flows(Long max_concurrent_udp_flows) {
                this.max_concurrent_udp_flows = max_concurrent_udp_flows;
                return this;
            }

            public Builder tcp_flows_timed_out(Long tcp_flows_timed_out) {
                this.tcp_flows_timed_out = tcp_flows_timed_out;
                return this;
            }

            public Builder udp_flows_timed_out(Long udp_flows_timed_out) {
                this.udp_flows_timed_out = udp_flows_timed_out;
                return this;
            }

            public Builder bytes_sent_tunnel(Long bytes_sent_tunnel) {
                this.bytes_sent_tunnel = bytes_sent_tunnel;
                return this;
            }

            public Builder bytes_received_tunnel(Long bytes_received_tunnel) {
                this.bytes_received_tunnel = bytes_received_tunnel;
                return this;
            }

            public Builder udp_flows_port_blocked(Long udp_flows_port_blocked) {
                this.udp_flows_port_blocked = udp_flows_port_blocked;
                return this;
            }

            public Builder tcp_flows_port_blocked(Long tcp_flows_port_blocked) {
                this.tcp_flows_port_blocked = tcp_flows_port_blocked;
                return this;
            }

            @Override
            public FlowStats build() {
                return new FlowStats(this);
            }
        }
    }

    public static final class HTTPStats extends Message {

        public static final Long DEFAULT_CONNECTIONS_INSPECTED = 0L;
        public static final Long DEFAULT_URLS_EXTRACTED = 0L;

        @ProtoField(tag = 1, type = INT64)
        public final Long connections_inspected;

        @ProtoField(tag = 2, type = INT64)
        public final Long urls_extracted;

        public HTTPStats(Builder builder) {
            this(builder.connections_inspected, builder.urls_extracted);
            setBuilder(builder);
        }

        public HTTPStats(Long connections_inspected, Long urls_extracted) {
            this.connections_inspected = connections_inspected;
            this.urls_extracted = urls_extracted;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof HTTPStats)) return false;
            HTTPStats o = (HTTPStats) other;
            return equals(connections_inspected, o.connections_inspected)
                    && equals(urls_extracted, o.urls_extracted);
        }

        @Override
        public int hashCode() {
            int result = hashCode;
            if (result == 0) {
                result = connections_inspected != null ? connections_inspected.hashCode() : 0;
                result = result * 37 + (urls_extracted != null ? urls_extracted.hashCode() : 0);
                hashCode = result;
            }
            return result;
        }

        public static final class Builder extends Message.Builder<HTTPStats> {

            public Long connections_inspected;
            public Long urls_extracted;

            public Builder() {
            }

            public Builder(HTTPStats message) {
                super(message);
                if (message == null) return;
                this.connections_inspected = message.connections_inspected;
                this.urls_extracted = message.urls_extracted;
            }

            public Builder connections_inspected(Long connections_inspected) {
                this.connections_inspected = connections_inspected;
                return this;
            }

            public Builder urls_extracted(Long urls_extracted) {
                this.urls_extracted = urls_extracted;
                return this;
            }

            @Override
            public HTTPStats build() {
                return new HTTPStats(this);
            }
        }
    }

    public static final class TLSStats extends Message {

        public static final Long DEFAULT_HTTP_TLS_CONNECTIONS_BLOCKED = 0L;
        public static final Long DEFAULT_TLS_CONNECTIONS_INSPECTED = 0L;
        public static final Long DEFAULT_TLS_HOSTNAMES_EXTRACTED = 0L;

        @ProtoField(tag = 1, type = INT64)
        public final Long http_tls_connections_blocked;

        @ProtoField(tag = 2, type = INT64)
        public final Long tls_connections_inspected;

        @ProtoField(tag = 3, type = INT64)
        public final Long tls_hostnames_extracted;

        public TLSStats(Builder builder) {
            this(builder.http_tls_connections_blocked, builder.tls_connections_inspected, builder.tls_hostnames_extracted);
            setBuilder(builder);
        }

        public TLSStats(Long http_tls_connections_blocked, Long tls_connections_inspected, Long tls_hostnames_extracted) {
            this.http_tls_connections_blocked = http_tls_connections_blocked;
            this.tls_connections_inspected = tls_connections_inspected;
            this.tls_hostnames_extracted = tls_hostnames_extracted;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof TLSStats)) return false;
            TLSStats o = (TLSStats) other;
            return equals(http_tls_connections_blocked, o.http_tls_connections_blocked)
                    && equals(tls_connections_inspected, o.tls_connections_inspected)
                    && equals(tls_hostnames_extracted, o.tls_hostnames_extracted);
        }

        @Override
        public int hashCode() {
            int result = hashCode;
            if (result == 0) {
                result = http_tls_connections_blocked != null ? http_tls_connections_blocked.hashCode() : 0;
                result = result * 37 + (tls_connections_inspected != null ? tls_connections_inspected.hashCode() : 0);
                result = result * 37 + (tls_hostnames_extracted != null ? tls_hostnames_extracted.hashCode() : 0);
                hashCode = result;
            }
            return result;
        }

        public static final class Builder extends Message.Builder<TLSStats> {

            public Long http_tls_connections_blocked;
            public Long tls_connections_inspected;
            public Long tls_hostnames_extracted;

            public Builder() {
            }

            public Builder(TLSStats message) {
                super(message);
                if (message == null) return;
                this.http_tls_connections_blocked = message.http_tls_connections_blocked;
                this.tls_connections_inspected = message.tls_connections_inspected;
                this.tls_hostnames_extracted = message.tls_hostnames_extracted;
            }

            public Builder http_tls_connections_blocked(Long http_tls_connections_blocked) {
                this.http_tls_connections_blocked = http_tls_connections_blocked;
                return this;
            }

            public Builder tls_connections_inspected(Long tls_connections_inspected) {
                this.tls_connections_inspected = tls_connections_inspected;
                return this;
            }

            public Builder tls_hostnames_extracted(Long tls_hostnames_extracted) {
                this.tls_hostnames_extracted = tls_hostnames_extracted;
                return this;
            }

            @Override
            public TLSStats build() {
                return new TLSStats(this);
            }
        }
    }

    public static final class DispatcherStats extends Message {

        public static final Long DEFAULT_WRITE_EVENTS = 0L;
        public static final Long DEFAULT_READ_EVENTS = 0L;
        public static final Long DEFAULT_ERROR_EVENTS = 0L;

        @ProtoField(tag = 1, type = INT64)
        public final Long write_events;

        @ProtoField(tag = 2, type = INT64)
        public final Long read_events;

        @ProtoField(tag = 3, type = INT64)
        public final Long error_events;

        public DispatcherStats(Builder builder) {
            this(builder.write_events, builder.read_events, builder.error_events);
            setBuilder(builder);
        }

        public DispatcherStats(Long write_events, Long read_events, Long error_events) {
            this.write_events = write_events;
            this.read_events = read_events;
            this.error_events = error_events;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof DispatcherStats)) return false;
            DispatcherStats o = (DispatcherStats) other;
            return equals(write_events, o.write_events)
                    && equals(read_events, o.read_events)
                    && equals(error_events, o.error_events);
        }

        @Override
        public int hashCode() {
            int result = hashCode;
            if (result == 0) {
                result = write_events != null ? write_events.hashCode() : 0;
                result = result * 37 + (read_events != null ? read_events.hashCode() : 0);
                result = result * 37 + (error_events != null ? error_events.hashCode() : 0);
                hashCode = result;
            }
            return result;
        }

        public static final class Builder extends Message.Builder<DispatcherStats> {

            public Long write_events;
            public Long read_events;
            public Long error_events;

            public Builder() {
            }

            public Builder(DispatcherStats message) {
                super(message);
                if (message == null) return;
                this.write_events = message.write_events;
                this.read_events = message.read_events;
                this.error_events = message.error_events;
            }

            public Builder write_events(Long write_events) {
                this.write_events = write_events;
                return this;
            }

            public Builder read_events(Long read_events) {
                this.read_events = read_events;
                return this;
            }

            public Builder error_events(Long error_events) {
                this.error_events = error_events;
                return this;
            }

            @Override
            public DispatcherStats build() {
                return new DispatcherStats(this);
            }
        }
    }

    public static final class DNSStats extends Message {

        public static final Long DEFAULT_PACKETS_INSPECTED = 0L;
        public static final Long DEFAULT_HOSTNAMES_EXTRACTED = 0L;
        public static final Long DEFAULT_QUERIES_BLOCKED = 0L;
        public static final List<DNSServer> DEFAULT_SERVERS = Collections.emptyList();

        @ProtoField(tag = 1, type = INT64)
        public final Long packets_inspected;

        @ProtoField(tag = 2, type = INT64)
        public final Long hostnames_extracted;

        @ProtoField(tag = 3, type = INT64)
        public final Long queries_blocked;

        @ProtoField(label = REPEATED, messageType = DNSServer.class, tag = 4)
        public final List<DNSServer> servers;

        public DNSStats(Builder builder) {
            this(builder.packets_inspected, builder.hostnames_extracted, builder.queries_blocked, builder.servers);
            setBuilder(builder);
        }

        public DNSStats(Long packets_inspected, Long hostnames_extracted, Long queries_blocked, List<DNSServer> servers) {
            this.packets_inspected = packets_inspected;
            this.hostnames_extracted = hostnames_extracted;
            this.queries_blocked = queries_blocked;
            this.servers = immutableCopyOf(servers);
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof DNSStats)) return false;
            DNSStats o = (DNSStats) other;
            return equals(packets_inspected, o.packets_inspected)
                    && equals(hostnames_extracted, o.hostnames_extracted)
                    && equals(queries_blocked, o.queries_blocked)
                    && equals(servers, o.servers);
        }

        @Override
        public int hashCode() {
            int result = hashCode;
            if (result == 0) {
                result = packets_inspected != null ? packets_inspected.hashCode() : 0;
                result = result * 37 + (hostnames_extracted != null ? hostnames_extracted.hashCode() : 0);
                result = result * 37 + (queries_blocked != null ? queries_blocked.hashCode() : 0);
                result = result * 37 + (servers != null ? servers.hashCode() : 1);
                hashCode = result;
            }
            return result;
        }

        public static final class Builder extends Message.Builder<DNSStats> {

            public Long packets_inspected;
            public Long hostnames_extracted;
            public Long queries_blocked;
            public List<DNSServer> servers;

            public Builder() {
            }

            public Builder(DNSStats message) {
                super(message);
                if (message == null) return;
                this.packets_inspected = message.packets_inspected;
                this.hostnames_extracted = message.hostnames_extracted;
                this.queries_blocked = message.queries_blocked;
                this.servers = copyOf(message.servers);
            }

            public Builder packets_inspected(Long packets_inspected) {
                this.packets_inspected = packets_inspected;
                return this;
            }

            public Builder hostnames_extracted(Long hostnames_extracted) {
                this.hostnames_extracted = hostnames_extracted;
                return this;
            }

            public Builder queries_blocked(Long queries_blocked) {
                this.queries_blocked = queries_blocked;
                return this;
            }

            public Builder servers(List<DNSServer> servers) {
                this.servers = checkForNulls(servers);
                return this;
            }

            @Override
            public DNSStats build() {
                return new DNSStats(this);
            }
        }

        public static final class DNSServer extends Message {

            public static final String DEFAULT_ADDRESS = "";
            public static final List<DNSServerEndpointStats> DEFAULT_ENDPOINT_STATS = Collections.emptyList();

            @ProtoField(tag = 1, type = STRING)
            public final String address;

            @ProtoField(label = REPEATED, messageType = DNSServerEndpointStats.class, tag = 2)
            public final List<DNSServerEndpointStats> endpoint_stats;

            public DNSServer(Builder builder) {
                this(builder.address, builder.endpoint_stats);
                setBuilder(builder);
            }

            public DNSServer(String address, List<DNSServerEndpointStats> endpoint_stats) {
                this.address = address;
                this.endpoint_stats = immutableCopyOf(endpoint_stats);
            }

            @Override
            public boolean equals(Object other) {
                if (other == this) return true;
                if (!(other instanceof DNSServer)) return false;
                DNSServer o = (DNSServer) other;
                return equals(address, o.address)
                        && equals(endpoint_stats, o.endpoint_stats);
            }

            @Override
            public int hashCode() {
                int result = hashCode;
                if (result == 0) {
                    result = address != null ? address.hashCode() : 0;
                    result = result * 37 + (endpoint_stats != null ? endpoint_stats.hashCode() : 1);
                    hashCode = result;
                }
                return result;
            }

            public static final class Builder extends Message.Builder<DNSServer> {

                public String address;
                public List<DNSServerEndpointStats> endpoint_stats;

                public Builder() {
                }

                public Builder(DNSServer message) {
                    super(message);
                    if (message == null) return;
                    this.address = message.address;
                    this.endpoint_stats = copyOf(message.endpoint_stats);
                }

                public Builder address(String address) {
                    this.address = address;
                    return this;
                }

                public Builder endpoint_stats(List<DNSServerEndpointStats> endpoint_stats) {
                    this.endpoint_stats = checkForNulls(endpoint_stats);
                    return this;
                }

                @Override
                public DNSServer build() {
                    return new DNSServer(this);
                }
            }

            public static final class DNSServerEndpointStats extends Message {

                public static final Integer DEFAULT_PORT = 0;
                public static final Integer DEFAULT_PROTOCOL = 0;
                public static final Long DEFAULT_PACKETS_SENT = 0L;
                public static final Long DEFAULT_PACKETS_RECEIVED = 0L;

                @ProtoField(tag = 1, type = INT32)
                public final Integer port;

                @ProtoField(tag = 2, type = INT32)
                public final Integer protocol;

                @ProtoField(tag = 3, type = INT64)
                public final Long packets_sent;

                @ProtoField(tag = 4, type = INT64)
                public final Long packets_received;

                public DNSServerEndpointStats(Builder builder) {
                    this(builder.port, builder.protocol, builder.packets_sent, builder.packets_received);
                    setBuilder(builder);
                }

                public DNSServerEndpointStats(Integer port, Integer protocol, Long packets_sent, Long packets_received) {
                    this.port = port;
                    this.protocol = protocol;
                    this.packets_sent = packets_sent;
                    this.packets_received = packets_received;
                }

                @Override
                public boolean equals(Object other) {
                    if (other == this) return true;
                    if (!(other instanceof DNSServerEndpointStats)) return false;
                    DNSServerEndpointStats o = (DNSServerEndpointStats) other;
                    return equals(port, o.port)
                            && equals(protocol, o.protocol)
                            && equals(packets_sent, o.packets_sent)
                            && equals(packets_received, o.packets_received);
                }

                @Override
                public int hashCode() {
                    int result = hashCode;
                    if (result == 0) {
                        result = port != null ? port.hashCode() : 0;
                        result = result * 37 + (protocol != null ? protocol.hashCode() : 0);
                        result = result * 37 + (packets_sent != null ? packets_sent.hashCode() : 0);
                        result = result * 37 + (packets_received != null ? packets_received.hashCode() : 0);
                        hashCode = result;
                    }
                    return result;
                }

                public static final class Builder extends Message.Builder<DNSServerEndpointStats> {

                    public Integer port;
                    public Integer protocol;
                    public Long packets_sent;
                    public Long packets_received;

                    public Builder() {
                    }

                    public Builder(DNSServerEndpointStats message) {
                        super(message);
                        if (message == null) return;
                        this.port = message.port;
                        this.protocol = message.protocol;
                        this.packets_sent = message.packets_sent;
                        this.packets_received = message.packets_received;
                    }

                    public Builder port(Integer port) {
                        this.port = port;
                        return this;
                    }

                    public Builder protocol(Integer protocol) {
                        this.protocol = protocol;
                        return this;
                    }

                    public Builder packets_sent(Long packets_sent) {
                        this.packets_sent = packets_sent;
                        return this;
                    }

                    public Builder packets_received(Long packets_received) {
                        this.packets_received = packets_received;
                        return this;
                    }

                    @Override
                    public DNSServerEndpointStats build() {
                        return new DNSServerEndpointStats(this);
                    }
                }
            }
        }
    }
}
