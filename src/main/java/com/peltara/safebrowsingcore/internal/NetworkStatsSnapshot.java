/*
 * Defines the abstract shape of one snapshot of network counters: dispatcher, TCP, UDP, DNS, flow,
 * HTTP and TLS groups, plus a start and an end time. Each getter is tagged with its snake_case
 * serialized name. Subclasses such as TcpStatsValue and HttpStatsValue supply the stored values.
 * Four final methods copy the TCP, UDP, DNS and flow groups into the matching
 * SafeBrowsingNetworkStats builders. Each reads its group once and, when that group is null, still
 * returns a built message with none of its fields set. The dispatcher, HTTP and TLS groups and the
 * two times are reachable here only through their getters.
 */
package com.peltara.safebrowsingcore.internal;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import metrics.SafeBrowsingNetworkStats;

/**
 * An immutable snapshot of network stats.
 * A {@link com.google.gson.annotations.SerializedName} annotation is required for all public getters.
 */
public abstract class NetworkStatsSnapshot {

    /**
     * No build method in this class reads the dispatcher group, so a null here affects only
     * callers of this getter.
     */
    @SerializedName("dispatcher_stats")
    public abstract DispatcherStats getDispatcherStats();

    /**
     * buildTcpStats accepts a null from this getter and then returns an empty TCPStats, so
     * implementations may leave the group unset.
     */
    @SerializedName("tcp_stats")
    public abstract TcpStats getTcpStats();

    @SerializedName("udp_stats")
    public abstract UdpStats getUdpStats();

    @SerializedName("dns_stats")
    public abstract DnsStats getDnsStats();

    @SerializedName("flow_stats")
    public abstract FlowStats getFlowStats();

    @SerializedName("http_stats")
    public abstract HttpStats getHttpStats();

    @SerializedName("tls_stats")
    public abstract TlsStats getTlsStats();

    /**
     * Start and end time are plain longs. Nothing in this class checks their unit or that start
     * comes before end.
     */
    @SerializedName("start_time")
    public abstract long getStartTime();

    @SerializedName("end_time")
    public abstract long getEndTime();

    /**
     * Maps the TCP stats of this snapshot to the metrics schema.
     * @return the corresponding {@link metrics.SafeBrowsingNetworkStats.TCPStats}
     */
    public final SafeBrowsingNetworkStats.TCPStats buildTcpStats() {
        // The builder is created before the null check, so a null TcpStats still yields a TCPStats
        // message, just with no setter called.
        SafeBrowsingNetworkStats.TCPStats.Builder b = new SafeBrowsingNetworkStats.TCPStats.Builder();

        // The getter is called once and held locally, so every copied counter comes from the same
        // object even if a later call would return another instance.
        final TcpStats tcpStats = getTcpStats();

        if(tcpStats != null) {
            // All 23 TcpStats getters are copied one to one. A counter added to TcpStats is absent
            // from the metrics message until its setter is also added to this chain.
            b
                    .rst_sent(tcpStats.getRstSent())
                    .rst_received(tcpStats.getRstReceived())
                    .fin_sent(tcpStats.getFinSent())
                    .fin_received_established(tcpStats.getFinReceivedEstablished())
                    .fin_received_fin_wait2(tcpStats.getFinReceivedFinWait2())
                    .fin_wait2_received_other(tcpStats.getFinWait2ReceivedOther())
                    .last_ack_received(tcpStats.getLastAckReceived())
                    .window_closed(tcpStats.getWindowClosed())
                    .window_open(tcpStats.getWindowOpen())
                    .missing_segment(tcpStats.getMissingSegment())
                    .duplicate_segment(tcpStats.getDuplicateSegment())
                    .segments_forwarded(tcpStats.getSegmentsForwarded())
                    .segments_received_connecting(tcpStats.getSegmentsReceivedConnecting())
                    .full_forward(tcpStats.getFullForward())
                    .partial_forward(tcpStats.getPartialForward())
                    .forward_recoverable_error(tcpStats.getForwardRecoverableError())
                    .forward_unrecoverable_error(tcpStats.getForwardUnrecoverableError())
                    .forward_recv_recoverable_error(tcpStats.getForwardRecvRecoverableError())
                    .forward_recv_unrecoverable_error(tcpStats.getForwardRecvUnrecoverableError())
                    .forward_recv_eos(tcpStats.getForwardRecvEos())
                    .forward_descriptor_error(tcpStats.getForwardDescriptorError())
                    .bytes_sent_forward(tcpStats.getBytesSentForward())
                    .bytes_received_forward(tcpStats.getBytesReceivedForward());
        }
        return b.build();
    }

    /**
     * Maps the UDP stats of this snapshot to the metrics schema.
     * @return the corresponding {@link metrics.SafeBrowsingNetworkStats.UDPStats}
     */
    public final SafeBrowsingNetworkStats.UDPStats buildUdpStats() {
        // Created up front for the same reason as in buildTcpStats: a null UdpStats still returns
        // a built, empty UDPStats.
        SafeBrowsingNetworkStats.UDPStats.Builder b = new SafeBrowsingNetworkStats.UDPStats.Builder();

        final UdpStats udpStats = getUdpStats();

        if(udpStats != null) {
            // Copies all 13 UdpStats getters. The bytes and unreachable counters map to setters of
            // the same snake_case names as their serialized names.
            b
                    .packets_intercepted(udpStats.getPacketsIntercepted())
                    .icmp_unreach_sent(udpStats.getIcmpUnreachSent())
                    .datagrams_sent(udpStats.getDatagramsSent())
                    .datagrams_received(udpStats.getDatagramsReceived())
                    .forward_send_error(udpStats.getForwardSendError())
                    .forward_recv_error_recoverable(udpStats.getForwardRecvErrorRecoverable())
                    .forward_recv_error(udpStats.getForwardRecvError())
                    .bytes_sent_forward(udpStats.getBytesSentForward())
                    .bytes_received_forward(udpStats.getBytesReceivedForward())
                    .unreachable_network(udpStats.getUnreachableNetwork())
                    .unreachable_host(udpStats.getUnreachableHost())
                    .unreachable_protocol(udpStats.getUnreachableProtocol())
                    .unreachable_port(udpStats.getUnreachablePort());
        }
        return b.build();
    }

    /**
     * Maps the DNS stats of this snapshot to the metrics schema.
     * @return the corresponding {@link metrics.SafeBrowsingNetworkStats.DNSStats}
     */
    public final SafeBrowsingNetworkStats.DNSStats buildDnsStats() {
        // Built even when DNS stats are null, in which case the result carries no counters and no
        // servers.
        SafeBrowsingNetworkStats.DNSStats.Builder b = new SafeBrowsingNetworkStats.DNSStats.Builder();

        final DnsStats dnsStats = getDnsStats();

        // The scalar counters are copied directly. The server list is then rebuilt entry by entry,
        // because each DnsServer and each EndpointStats becomes its own nested metrics message.
        if(dnsStats != null) {

            b.packets_inspected(dnsStats.getPacketsInspected())
                    .hostnames_extracted(dnsStats.getHostnamesExtracted())
                    .queries_blocked(dnsStats.getQueriesBlocked());

            // Both a null and an empty server list skip the loop and leave this list empty. Both
            // cases end the same way at the servers check below.
            final ArrayList<SafeBrowsingNetworkStats.DNSStats.DNSServer> servers = new ArrayList<>();
            final List<DnsStats.DnsServer> serverList = dnsStats.getServers();
            if(serverList != null && serverList.size() > 0) {
                for (final DnsStats.DnsServer server : dnsStats.getServers()) {

                    // A fresh builder per server keeps one server's address and endpoints from
                    // carrying over into the next server's message.
                    SafeBrowsingNetworkStats.DNSStats.DNSServer.Builder serverBuilder =
                            new SafeBrowsingNetworkStats.DNSStats.DNSServer.Builder();
                    serverBuilder.address(server.getAddress());

                    final ArrayList<SafeBrowsingNetworkStats.DNSStats.DNSServer.DNSServerEndpointStats> endpointStatsList = new ArrayList<>();
                    // For a server whose getEndpointStats returns two entries, two
                    // DNSServerEndpointStats messages are added to endpointStatsList in the same
                    // order.
                    final List<DnsStats.DnsServer.EndpointStats> endpoints = server.getEndpointStats();

                    if(endpoints != null && endpoints.size() > 0) {
                        for (final DnsStats.DnsServer.EndpointStats endpoint : endpoints) {

                            // A new endpoint builder per entry, so port, protocol and packet
                            // counts never mix between endpoints.
                            SafeBrowsingNetworkStats.DNSStats.DNSServer.DNSServerEndpointStats.Builder endpointBuilder =
                                    new SafeBrowsingNetworkStats.DNSStats.DNSServer.DNSServerEndpointStats.Builder();

                            endpointBuilder.port(endpoint.getPort())
                                    .protocol(endpoint.getProtocol())
                                    .packets_sent(endpoint.getPacketsSent())
                                    .packets_received(endpoint.getPacketsReceived())
                                    .build();
                            endpointStatsList.add(endpointBuilder.build());
                        }
                    }
                    // A server with a null or empty endpoint list is still added with only its
                    // address. The endpoint_stats field is left unset instead of being given an
                    // empty list.
                    if(endpointStatsList.size() > 0) {
                        serverBuilder.endpoint_stats(endpointStatsList);
                    }
                    // Servers keep the order in which getServers returned them.
                    servers.add(serverBuilder.build());
                }
            }

            // The servers field is set only when at least one server was converted, so an absent
            // server list and an empty one produce the same DNSStats.
            if(servers.size() > 0)
                b.servers(servers);
        }

        return b.build();
    }

    /**
     * Maps the flow stats of this snapshot to the metrics schema.
     * @return the corresponding {@link metrics.SafeBrowsingNetworkStats.FlowStats}.
     */
    public final SafeBrowsingNetworkStats.FlowStats buildFlowStats() {
        // As with the other build methods, a null FlowStats still yields a built FlowStats message
        // with no counters set.
        SafeBrowsingNetworkStats.FlowStats.Builder b = new SafeBrowsingNetworkStats.FlowStats.Builder();

        final FlowStats flowStats = getFlowStats();

        if(flowStats != null) {
            // Copies all ten FlowStats getters, including the two max-concurrent values, which
            // pass through as-is like the plain counters.
            b.tcp_flows_created(flowStats.getTcpFlowsCreated())
                    .udp_flows_created(flowStats.getUdpFlowsCreated())
                    .max_concurrent_tcp_flows(flowStats.getMaxConcurrentTcpFlows())
                    .max_concurrent_udp_flows(flowStats.getMaxConcurrentUdpFlows())
                    .tcp_flows_timed_out(flowStats.getTcpFlowsTimedOut())
                    .udp_flows_timed_out(flowStats.getUdpFlowsTimedOut())
                    .bytes_sent_tunnel(flowStats.getBytesSentTunnel())
                    .bytes_received_tunnel(flowStats.getBytesReceivedTunnel())
                    .udp_flows_port_blocked(flowStats.getUdpFlowsPortBlocked())
                    .tcp_flows_port_blocked(flowStats.getTcpFlowsPortBlocked());
        }
        return b.build();
    }

    // Dispatcher Stats

    public static abstract class DispatcherStats {

        /**
         * Three event counters with serialized names only. No method in this class converts them
         * to the metrics schema.
         */
        @SerializedName("read_events")
        public abstract long getReadEvents();

        @SerializedName("write_events")
        public abstract long getWriteEvents();

        @SerializedName("error_events")
        public abstract long getErrorEvents();
    }

    // TCP Stats

    public static abstract class TcpStats {

        /**
         * TcpStatsValue overrides all 23 of these getters with the same serialized names, and
         * buildTcpStats copies every one. Adding or renaming a getter means updating both.
         */
        @SerializedName("rst_sent")
        public abstract long getRstSent();

        @SerializedName("rst_received")
        public abstract long getRstReceived();

        @SerializedName("fin_sent")
        public abstract long getFinSent();

        @SerializedName("fin_received_established")
        public abstract long getFinReceivedEstablished();

        @SerializedName("fin_received_fin_wait2")
        public abstract long getFinReceivedFinWait2();

        @SerializedName("fin_wait2_received_other")
        public abstract long getFinWait2ReceivedOther();

        @SerializedName("last_ack_received")
        public abstract long getLastAckReceived();

        @SerializedName("window_closed")
        public abstract long getWindowClosed();

        @SerializedName("window_open")
        public abstract long getWindowOpen();

        @SerializedName("missing_segment")
        public abstract long getMissingSegment();

        @SerializedName("duplicate_segment")
        public abstract long getDuplicateSegment();

        @SerializedName("segments_forwarded")
        public abstract long getSegmentsForwarded();

        @SerializedName("segments_received_connecting")
        public abstract long getSegmentsReceivedConnecting();

        @SerializedName("full_forward")
        public abstract long getFullForward();

        @SerializedName("partial_forward")
        public abstract long getPartialForward();

        @SerializedName("forward_recoverable_error")
        public abstract long getForwardRecoverableError();

        @SerializedName("forward_unrecoverable_error")
        public abstract long getForwardUnrecoverableError();

        @SerializedName("forward_recv_recoverable_error")
        public abstract long getForwardRecvRecoverableError();

        @SerializedName("forward_recv_unrecoverable_error")
        public abstract long getForwardRecvUnrecoverableError();

        @SerializedName("forward_recv_eos")
        public abstract long getForwardRecvEos();

        @SerializedName("forward_descriptor_error")
        public abstract long getForwardDescriptorError();

        @SerializedName("bytes_sent_forward")
        public abstract long getBytesSentForward();

        @SerializedName("bytes_received_forward")
        public abstract long getBytesReceivedForward();
    }

    // UDP Stats

    public static abstract class UdpStats {

        /**
         * buildUdpStats copies all 13 of these getters into UDPStats.
         */
        @SerializedName("packets_intercepted")
        public abstract long getPacketsIntercepted();

        @SerializedName("icmp_unreach_sent")
        public abstract long getIcmpUnreachSent();

        @SerializedName("datagrams_sent")
        public abstract long getDatagramsSent();

        @SerializedName("datagrams_received")
        public abstract long getDatagramsReceived();

        @SerializedName("forward_send_error")
        public abstract long getForwardSendError();

        @SerializedName("forward_recv_error_recoverable")
        public abstract long getForwardRecvErrorRecoverable();

        @SerializedName("forward_recv_error")
        public abstract long getForwardRecvError();

        @SerializedName("bytes_sent_forward")
        public abstract long getBytesSentForward();

        @SerializedName("bytes_received_forward")
        public abstract long getBytesReceivedForward();

        @SerializedName("unreachable_network")
        public abstract long getUnreachableNetwork();

        @SerializedName("unreachable_host")
        public abstract long getUnreachableHost();

        @SerializedName("unreachable_protocol")
        public abstract long getUnreachableProtocol();

        @SerializedName("unreachable_port")
        public abstract long getUnreachablePort();
    }

    // DNS Stats

    public static abstract class DnsStats {

        /**
         * buildDnsStats copies these three counters directly. getServers feeds the nested server
         * conversion.
         */
        @SerializedName("packets_inspected")
        public abstract long getPacketsInspected();

        @SerializedName("hostnames_extracted")
        public abstract long getHostnamesExtracted();

        @SerializedName("queries_blocked")
        public abstract long getQueriesBlocked();

        /**
         * May be null or empty. buildDnsStats treats both cases alike and then leaves the servers
         * field unset.
         */
        @SerializedName("servers")
        public abstract List<DnsServer> getServers();

        /**
         * Each entry becomes one DNSServer message carrying its address and, if it has any, its
         * endpoint stats.
         */
        public static abstract class DnsServer {

            // The address of the DNS server.
            @SerializedName("address")
            public abstract String getAddress();

            // Per-endpoint stats of this DNS server.
            @SerializedName("endpoint_stats")
            public abstract List<EndpointStats> getEndpointStats();

            /**
             * Port and protocol are ints, while the packet counts are longs. Each entry becomes
             * one DNSServerEndpointStats message.
             */
            public static abstract class EndpointStats {
                @SerializedName("port")
                public abstract int getPort();

                @SerializedName("protocol")
                public abstract int getProtocol();

                @SerializedName("packets_sent")
                public abstract long getPacketsSent();

                @SerializedName("packets_received")
                public abstract long getPacketsReceived();
            }
        }
    }

    // Flow Stats

    public static abstract class FlowStats {

        /**
         * buildFlowStats copies all ten of these getters.
         */
        @SerializedName("tcp_flows_created")
        public abstract long getTcpFlowsCreated();

        @SerializedName("udp_flows_created")
        public abstract long getUdpFlowsCreated();

        @SerializedName("max_concurrent_tcp_flows")
        public abstract long getMaxConcurrentTcpFlows();

        @SerializedName("max_concurrent_udp_flows")
        public abstract long getMaxConcurrentUdpFlows();

        @SerializedName("tcp_flows_timed_out")
        public abstract long getTcpFlowsTimedOut();

        @SerializedName("udp_flows_timed_out")
        public abstract long getUdpFlowsTimedOut();

        // Amount of data moved through the tunnel.
        @SerializedName("bytes_sent_tunnel")
        public abstract long getBytesSentTunnel();

        /**
         * Copied by buildFlowStats together with bytes_sent_tunnel, each to its own setter.
         */
        @SerializedName("bytes_received_tunnel")
        public abstract long getBytesReceivedTunnel();

        /**
         * buildFlowStats sets the UDP port-blocked count before the TCP one. The order does not
         * matter, because each goes to its own field.
         */
        @SerializedName("udp_flows_port_blocked")
        public abstract long getUdpFlowsPortBlocked();

        @SerializedName("tcp_flows_port_blocked")
        public abstract long getTcpFlowsPortBlocked();
    }

    // HTTP Stats

    public static abstract class HttpStats {

        /**
         * HttpStatsValue implements these two getters, and its equals accepts any subclass of this
         * type.
         */
        @SerializedName("connections_inspected")
        public abstract long getConnectionsInspected();

        @SerializedName("urls_extracted")
        public abstract long getUrlsExtracted();
    }

    // TLS Stats

    public static abstract class TlsStats {

        /**
         * Like the dispatcher and HTTP groups, these three TLS counters have no build method in
         * this class.
         */
        @SerializedName("tls_connections_inspected")
        public abstract long getTlsConnectionsInspected();

        @SerializedName("tls_hostnames_extracted")
        public abstract long getTlsHostnamesExtracted();

        @SerializedName("http_tls_connections_blocked")
        public abstract long getHttpTlsConnectionsBlocked();
    }
}
