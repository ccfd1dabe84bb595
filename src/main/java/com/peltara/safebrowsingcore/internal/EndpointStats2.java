/*
 * Converts per-endpoint DNS traffic stats to and from a flat JSON object: two ints (port,
 * protocol) and two longs (packets_sent, packets_received). write emits the four keys in a fixed
 * order from the getters of any EndpointStats, while read accepts them in any order and builds an
 * EndpointStats2. An Integer adapter and a Long adapter are each fetched from Gson once and cached
 * in volatile fields, and each one is shared by both fields of its type. Absent or null members
 * decode as 0 and unknown members are skipped, so JSON carrying extra keys still parses.
 */
package com.peltara.safebrowsingcore.internal;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class EndpointStats2 extends EndpointStats {
    /**
     * Concrete EndpointStats built by read; it passes port, protocol, packets sent and packets
     * received to the superclass constructor in that order.
     */
    public EndpointStats2(int port, int protocol, long packetsSent, long packetsReceived) {
        super(port, protocol, packetsSent, packetsReceived);
    }

    static public final class EndpointStatsTypeAdapter extends TypeAdapter<NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats> {

        public final Gson gson;
        /**
         * Shared by port and protocol, in write and read, and fetched from gson on first use;
         * racing threads may each store one, and the last store is kept.
         */
        public volatile TypeAdapter<Integer> integerAdapter;
        /**
         * Shared by both packet counters and filled lazily in the same way.
         */
        public volatile TypeAdapter<Long> longAdapter;

        public EndpointStatsTypeAdapter(Gson gson) {
            this.gson = gson;
        }

        public void write(JsonWriter jsonWriter, NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats endpointStatsBase) throws IOException {
            // A null entry is written as a JSON null, which read returns as null.
            if (endpointStatsBase == null) {
                jsonWriter.nullValue();
                return;
            }
            jsonWriter.beginObject();
            jsonWriter.name("port");
            // The volatile field is read once into a local so the null test and the write call use
            // the same adapter.
            TypeAdapter<Integer> cachedPort = this.integerAdapter;
            TypeAdapter<Integer> portAdapter = cachedPort;
            if (cachedPort == null) {
                TypeAdapter<Integer> loadedPort = this.gson.getAdapter(Integer.class);
                this.integerAdapter = loadedPort;
                portAdapter = loadedPort;
            }
            // Each key is written from its getter. This must match the constructor order used in
            // read.
            portAdapter.write(jsonWriter, Integer.valueOf(endpointStatsBase.getPort()));
            jsonWriter.name("protocol");
            TypeAdapter<Integer> cachedProtocol = this.integerAdapter;
            TypeAdapter<Integer> protocolAdapter = cachedProtocol;
            if (cachedProtocol == null) {
                TypeAdapter<Integer> loadedProtocol = this.gson.getAdapter(Integer.class);
                this.integerAdapter = loadedProtocol;
                protocolAdapter = loadedProtocol;
            }
            protocolAdapter.write(jsonWriter, Integer.valueOf(endpointStatsBase.getProtocol()));
            // From here on the Long adapter is used, so counter values beyond int range are
            // written intact.
            jsonWriter.name("packets_sent");
            TypeAdapter<Long> cachedPacketsSent = this.longAdapter;
            TypeAdapter<Long> packetsSentAdapter = cachedPacketsSent;
            if (cachedPacketsSent == null) {
                TypeAdapter<Long> loadedPacketsSent = this.gson.getAdapter(Long.class);
                this.longAdapter = loadedPacketsSent;
                packetsSentAdapter = loadedPacketsSent;
            }
            packetsSentAdapter.write(jsonWriter, Long.valueOf(endpointStatsBase.getPacketsSent()));
            jsonWriter.name("packets_received");
            TypeAdapter<Long> cachedPacketsReceived = this.longAdapter;
            TypeAdapter<Long> packetsReceivedAdapter = cachedPacketsReceived;
            if (cachedPacketsReceived == null) {
                TypeAdapter<Long> loadedPacketsReceived = this.gson.getAdapter(Long.class);
                this.longAdapter = loadedPacketsReceived;
                packetsReceivedAdapter = loadedPacketsReceived;
            }
            packetsReceivedAdapter.write(jsonWriter, Long.valueOf(endpointStatsBase.getPacketsReceived()));
            jsonWriter.endObject();
        }

        public NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats read(JsonReader jsonReader) throws IOException {
            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            }
            jsonReader.beginObject();
            // Every field defaults to 0. For example, {"port":8,"protocol":2} decodes as port 8,
            // protocol 2 and both packet counts 0.
            int port = 0;
            int protocol = 0;
            long packetsSent = 0;
            long packetsReceived = 0;
            while (jsonReader.hasNext()) {
                String nextName = jsonReader.nextName();
                // A null value is consumed and ignored, so the field keeps its 0 default.
                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.nextNull();
                } else {
                    // 65535 is a sentinel that matches no case, so an unknown key goes to default
                    // and is skipped.
                    char fieldIndex = 65535;
                    switch (nextName) {
                        case "packets_sent":
                            fieldIndex = 0;
                            break;
                        case "port":
                            fieldIndex = 1;
                            break;
                        case "packets_received":
                            fieldIndex = 2;
                            break;
                        case "protocol":
                            fieldIndex = 3;
                            break;
                    }
                    // A key that appears twice overwrites its local, so the last occurrence wins.
                    switch (fieldIndex) {
                        case 0:
                            TypeAdapter<Long> cachedPacketsSent = this.longAdapter;
                            TypeAdapter<Long> packetsSentAdapter = cachedPacketsSent;
                            if (cachedPacketsSent == null) {
                                TypeAdapter<Long> loadedPacketsSent = this.gson.getAdapter(Long.class);
                                this.longAdapter = loadedPacketsSent;
                                packetsSentAdapter = loadedPacketsSent;
                            }
                            packetsSent = packetsSentAdapter.read(jsonReader).longValue();
                            break;
                        case 1:
                            TypeAdapter<Integer> cachedPort = this.integerAdapter;
                            TypeAdapter<Integer> portAdapter = cachedPort;
                            if (cachedPort == null) {
                                TypeAdapter<Integer> loadedPort = this.gson.getAdapter(Integer.class);
                                this.integerAdapter = loadedPort;
                                portAdapter = loadedPort;
                            }
                            // intValue unboxes the result. Gson's Integer adapter throws a
                            // JsonSyntaxException for a number outside int range instead of
                            // truncating it.
                            port = portAdapter.read(jsonReader).intValue();
                            break;
                        case 2:
                            TypeAdapter<Long> cachedPacketsReceived = this.longAdapter;
                            TypeAdapter<Long> packetsReceivedAdapter = cachedPacketsReceived;
                            if (cachedPacketsReceived == null) {
                                TypeAdapter<Long> loadedPacketsReceived = this.gson.getAdapter(Long.class);
                                this.longAdapter = loadedPacketsReceived;
                                packetsReceivedAdapter = loadedPacketsReceived;
                            }
                            packetsReceived = packetsReceivedAdapter.read(jsonReader).longValue();
                            break;
                        case 3:
                            TypeAdapter<Integer> cachedProtocol = this.integerAdapter;
                            TypeAdapter<Integer> protocolAdapter = cachedProtocol;
                            if (cachedProtocol == null) {
                                TypeAdapter<Integer> loadedProtocol = this.gson.getAdapter(Integer.class);
                                this.integerAdapter = loadedProtocol;
                                protocolAdapter = loadedProtocol;
                            }
                            protocol = protocolAdapter.read(jsonReader).intValue();
                            break;
                        default:
                            // skipValue consumes the whole unknown value, nested structures
                            // included.
                            jsonReader.skipValue();
                            break;
                    }
                }
            }
            jsonReader.endObject();
            // The constructor order is port, protocol, packets sent, packets received, which
            // matches write, not the switch cases.
            return new EndpointStats2(port, protocol, packetsSent, packetsReceived);
        }

        public String toString() {
            return "TypeAdapter(SafeBrowsingNetworkStatistics.DnsStats.Server.EndpointStats)";
        }
    }
}
