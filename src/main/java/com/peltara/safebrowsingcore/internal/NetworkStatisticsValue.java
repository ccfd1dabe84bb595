/*
 * Holds a network statistics record made of two times and seven nested stat groups, and turns it
 * to and from a JSON object through a Gson TypeAdapter. read walks the object's keys in any order,
 * gathers each value in a local variable and passes them all to the constructor at the end. write
 * emits every key in one fixed order. Both directions share the adapter's nested adapters, which
 * are looked up from the Gson given to the adapter's constructor the first time a field of that
 * type is met, then reused.
 */
package com.peltara.safebrowsingcore.internal;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Adds no state of its own; the constructor hands every value up unchanged.
 */
public final class NetworkStatisticsValue extends SafeBrowsingNetworkStatistics {
    /**
     * A nested group may be null: read passes null for any group that is missing from the JSON or
     * given as JSON null, and a time is 0 in the same cases.
     */
    public NetworkStatisticsValue(long startTime,
                                  long endTime,
                                  NetworkStatsSnapshot.TcpStats tcpStats,
                                  NetworkStatsSnapshot.UdpStats udpStats,
                                  NetworkStatsSnapshot.FlowStats flowStats,
                                  NetworkStatsSnapshot.HttpStats httpStats,
                                  NetworkStatsSnapshot.TlsStats tlsStats,
                                  NetworkStatsSnapshot.DnsStats dnsStats,
                                  NetworkStatsSnapshot.DispatcherStats dispatcherStats) {
        super(startTime,
                endTime,
                tcpStats,
                udpStats,
                flowStats,
                httpStats,
                tlsStats,
                dnsStats,
                dispatcherStats);
    }

    /**
     * Reads and writes network statistics as JSON, creating the nested adapters lazily.
     */
    public static final class GsonTypeAdapter extends TypeAdapter {
        /**
         * Cached adapters, null until first needed; each is filled by whichever of read or write
         * first meets that field. They are volatile, so a value stored by one thread is seen by
         * others. Two threads arriving together may both call gson.getAdapter and each store its
         * result; later calls use whichever was stored last. longAdapter serves both start_time
         * and end_time.
         */
        public volatile TypeAdapter<Long> longAdapter;
        public volatile TypeAdapter<NetworkStatsSnapshot.TcpStats> tcpStatsAdapter;
        public volatile TypeAdapter<NetworkStatsSnapshot.UdpStats> udpStatsAdapter;
        public volatile TypeAdapter<NetworkStatsSnapshot.FlowStats> flowStatsAdapter;
        public volatile TypeAdapter<NetworkStatsSnapshot.HttpStats> httpStatsAdapter;
        public volatile TypeAdapter<NetworkStatsSnapshot.TlsStats> tlsStatsAdapter;
        public volatile TypeAdapter<NetworkStatsSnapshot.DnsStats> dnsStatsAdapter;
        public volatile TypeAdapter<NetworkStatsSnapshot.DispatcherStats> dispatcherStatsAdapter;
        /**
         * Supplies every nested adapter; set once by the constructor.
         */
        public final Gson gson;

        /**
         * Returns null for a JSON null; otherwise expects an object and builds a
         * NetworkStatisticsValue from it. Unknown keys are skipped. A key with a null value keeps
         * its default: 0 for the times, null for the groups. A key that appears twice takes its
         * last value, because each case simply reassigns its local.
         */
        @Override
        public final Object read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return null;
            }
            // beginObject throws if the next token is not an object, so an array or a number here
            // fails with an exception rather than being skipped.
            reader.beginObject();
            long startTime = 0L;
            long endTime = 0L;
            NetworkStatsSnapshot.TcpStats tcpStats = null;
            NetworkStatsSnapshot.UdpStats udpStats = null;
            NetworkStatsSnapshot.FlowStats flowStats = null;
            NetworkStatsSnapshot.HttpStats httpStats = null;
            NetworkStatsSnapshot.TlsStats tlsStats = null;
            NetworkStatsSnapshot.DnsStats dnsStats = null;
            NetworkStatsSnapshot.DispatcherStats dispatcherStats = null;
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Null members are consumed before the switch so that no nested adapter ever sees
                // a JSON null; for example {"tcp_stats": null} leaves tcpStats null.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    continue;
                }
                switch (name) {
                    // Whichever of start_time or end_time comes first creates the shared Long
                    // adapter; the other reuses it.
                    case "start_time": {
                        TypeAdapter<Long> adapter = longAdapter;
                        if (adapter == null) {
                            adapter = gson.getAdapter(Long.class);
                            longAdapter = adapter;
                        }
                        // The Long is unboxed into the primitive; a JSON null cannot reach this
                        // point because of the check above.
                        startTime = adapter.read(reader);
                        break;
                    }
                    case "dns_stats": {
                        TypeAdapter<NetworkStatsSnapshot.DnsStats> adapter = dnsStatsAdapter;
                        if (adapter == null) {
                            adapter = gson.getAdapter(NetworkStatsSnapshot.DnsStats.class);
                            dnsStatsAdapter = adapter;
                        }
                        dnsStats = adapter.read(reader);
                        break;
                    }
                    case "dispatcher_stats": {
                        TypeAdapter<NetworkStatsSnapshot.DispatcherStats> adapter = dispatcherStatsAdapter;
                        if (adapter == null) {
                            adapter = gson.getAdapter(NetworkStatsSnapshot.DispatcherStats.class);
                            dispatcherStatsAdapter = adapter;
                        }
                        dispatcherStats = adapter.read(reader);
                        break;
                    }
                    case "udp_stats": {
                        TypeAdapter<NetworkStatsSnapshot.UdpStats> adapter = udpStatsAdapter;
                        if (adapter == null) {
                            adapter = gson.getAdapter(NetworkStatsSnapshot.UdpStats.class);
                            udpStatsAdapter = adapter;
                        }
                        udpStats = adapter.read(reader);
                        break;
                    }
                    case "tcp_stats": {
                        TypeAdapter<NetworkStatsSnapshot.TcpStats> adapter = tcpStatsAdapter;
                        if (adapter == null) {
                            adapter = gson.getAdapter(NetworkStatsSnapshot.TcpStats.class);
                            tcpStatsAdapter = adapter;
                        }
                        tcpStats = adapter.read(reader);
                        break;
                    }
                    case "flow_stats": {
                        TypeAdapter<NetworkStatsSnapshot.FlowStats> adapter = flowStatsAdapter;
                        if (adapter == null) {
                            adapter = gson.getAdapter(NetworkStatsSnapshot.FlowStats.class);
                            flowStatsAdapter = adapter;
                        }
                        flowStats = adapter.read(reader);
                        break;
                    }
                    case "http_stats": {
                        TypeAdapter<NetworkStatsSnapshot.HttpStats> adapter = httpStatsAdapter;
                        if (adapter == null) {
                            adapter = gson.getAdapter(NetworkStatsSnapshot.HttpStats.class);
                            httpStatsAdapter = adapter;
                        }
                        httpStats = adapter.read(reader);
                        break;
                    }
                    case "end_time": {
                        TypeAdapter<Long> adapter = longAdapter;
                        if (adapter == null) {
                            adapter = gson.getAdapter(Long.class);
                            longAdapter = adapter;
                        }
                        endTime = adapter.read(reader);
                        break;
                    }
                    case "tls_stats": {
                        TypeAdapter<NetworkStatsSnapshot.TlsStats> adapter = tlsStatsAdapter;
                        if (adapter == null) {
                            adapter = gson.getAdapter(NetworkStatsSnapshot.TlsStats.class);
                            tlsStatsAdapter = adapter;
                        }
                        tlsStats = adapter.read(reader);
                        break;
                    }
                    // skipValue consumes the whole value, including nested objects or arrays, so
                    // the loop stays aligned on the next name.
                    default:
                        reader.skipValue();
                        break;
                }
            }
            // endObject needs every member consumed, which holds because each name is followed by
            // exactly one read, skip or nextNull.
            reader.endObject();
            // Values go in constructor order, which differs from the order the cases are matched
            // in.
            return new NetworkStatisticsValue(startTime, endTime, tcpStats, udpStats, flowStats, httpStats,
                    tlsStats, dnsStats, dispatcherStats);
        }

        /**
         * Writes all nine keys in the order start_time, end_time, tcp, udp, flow, http, tls, dns,
         * dispatcher. A null group is written as an explicit null rather than left out. Whether
         * those null members reach the output depends on the JsonWriter's serializeNulls setting.
         */
        @Override
        public final void write(JsonWriter writer, Object value) throws IOException {
            // The cast means a non-null value of any other type throws ClassCastException; null
            // passes the cast and is written as JSON null.
            NetworkStatsSnapshot stats = (NetworkStatsSnapshot) value;
            if (stats == null) {
                writer.nullValue();
                return;
            }
            writer.beginObject();
            writer.name("start_time");
            // Both times are boxed and go through the Long adapter; the lookup for end_time finds
            // the adapter that start_time just cached.
            TypeAdapter<Long> startTimeAdapter = longAdapter;
            if (startTimeAdapter == null) {
                startTimeAdapter = gson.getAdapter(Long.class);
                longAdapter = startTimeAdapter;
            }
            startTimeAdapter.write(writer, stats.getStartTime());
            writer.name("end_time");
            TypeAdapter<Long> endTimeAdapter = longAdapter;
            if (endTimeAdapter == null) {
                endTimeAdapter = gson.getAdapter(Long.class);
                longAdapter = endTimeAdapter;
            }
            endTimeAdapter.write(writer, stats.getEndTime());
            writer.name("tcp_stats");
            // Each group getter is called twice, once for the null test and once for the value
            // written.
            if (stats.getTcpStats() == null) {
                writer.nullValue();
            } else {
                TypeAdapter<NetworkStatsSnapshot.TcpStats> adapter = tcpStatsAdapter;
                if (adapter == null) {
                    adapter = gson.getAdapter(NetworkStatsSnapshot.TcpStats.class);
                    tcpStatsAdapter = adapter;
                }
                adapter.write(writer, stats.getTcpStats());
            }
            writer.name("udp_stats");
            if (stats.getUdpStats() == null) {
                writer.nullValue();
            } else {
                TypeAdapter<NetworkStatsSnapshot.UdpStats> adapter = udpStatsAdapter;
                if (adapter == null) {
                    adapter = gson.getAdapter(NetworkStatsSnapshot.UdpStats.class);
                    udpStatsAdapter = adapter;
                }
                adapter.write(writer, stats.getUdpStats());
            }
            writer.name("flow_stats");
            if (stats.getFlowStats() == null) {
                writer.nullValue();
            } else {
                TypeAdapter<NetworkStatsSnapshot.FlowStats> adapter = flowStatsAdapter;
                if (adapter == null) {
                    adapter = gson.getAdapter(NetworkStatsSnapshot.FlowStats.class);
                    flowStatsAdapter = adapter;
                }
                adapter.write(writer, stats.getFlowStats());
            }
            writer.name("http_stats");
            if (stats.getHttpStats() == null) {
                writer.nullValue();
            } else {
                TypeAdapter<NetworkStatsSnapshot.HttpStats> adapter = httpStatsAdapter;
                if (adapter == null) {
                    adapter = gson.getAdapter(NetworkStatsSnapshot.HttpStats.class);
                    httpStatsAdapter = adapter;
                }
                adapter.write(writer, stats.getHttpStats());
            }
            writer.name("tls_stats");
            if (stats.getTlsStats() == null) {
                writer.nullValue();
            } else {
                TypeAdapter<NetworkStatsSnapshot.TlsStats> adapter = tlsStatsAdapter;
                if (adapter == null) {
                    adapter = gson.getAdapter(NetworkStatsSnapshot.TlsStats.class);
                    tlsStatsAdapter = adapter;
                }
                adapter.write(writer, stats.getTlsStats());
            }
            writer.name("dns_stats");
            if (stats.getDnsStats() == null) {
                writer.nullValue();
            } else {
                TypeAdapter<NetworkStatsSnapshot.DnsStats> adapter = dnsStatsAdapter;
                if (adapter == null) {
                    adapter = gson.getAdapter(NetworkStatsSnapshot.DnsStats.class);
                    dnsStatsAdapter = adapter;
                }
                adapter.write(writer, stats.getDnsStats());
            }
            writer.name("dispatcher_stats");
            if (stats.getDispatcherStats() == null) {
                writer.nullValue();
            } else {
                TypeAdapter<NetworkStatsSnapshot.DispatcherStats> adapter = dispatcherStatsAdapter;
                if (adapter == null) {
                    adapter = gson.getAdapter(NetworkStatsSnapshot.DispatcherStats.class);
                    dispatcherStatsAdapter = adapter;
                }
                adapter.write(writer, stats.getDispatcherStats());
            }
            writer.endObject();
        }

        /**
         * This Gson must be able to produce adapters for Long and the seven group types; otherwise
         * the first read or write that reaches such a field fails when getAdapter is called.
         */
        public GsonTypeAdapter(Gson gson) {
            this.gson = gson;
        }

        /**
         * The label names the superclass type rather than this adapter's own class.
         */
        @Override
        public final String toString() {
            return "TypeAdapter(SafeBrowsingNetworkStatistics)";
        }
    }
}
