/*
 * Converts a DNS server entry, made of an address string and a list of per-endpoint stats, to and
 * from JSON with the keys address and endpoint_stats. The nested adapter writes any
 * NetworkStatsSnapshot.DnsStats.DnsServer and reads into the concrete DnsServerStats. A String
 * adapter and a List adapter are fetched lazily from Gson and cached in volatile fields, so list
 * elements are handled by whatever adapter Gson resolves for EndpointStats. Unlike the counter
 * adapters, both fields may be null on either side.
 */
package com.peltara.safebrowsingcore.internal;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

/**
 * Concrete DnsServer produced by read; it passes the address and the endpoint list straight to the
 * superclass constructor.
 */
public final class DnsServerStats extends Server {
    public DnsServerStats(String address, List<NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats> endpointStats) {
        super(address, endpointStats);
    }

    static public final class DnsServerStatsTypeAdapter extends TypeAdapter<NetworkStatsSnapshot.DnsStats.DnsServer> {

        public final Gson gson;
        /**
         * Cached list adapter; it stays null until a non-null endpoint list is first written or an
         * endpoint_stats member is first read, and write and read then share it.
         */
        public volatile TypeAdapter<List<NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats>> listAdapter;
        /**
         * Cached String adapter for the address, filled on first use in the same way.
         */
        public volatile TypeAdapter<String> stringAdapter;

        public DnsServerStatsTypeAdapter(Gson gson) {
            this.gson = gson;
        }

        public void write(JsonWriter jsonWriter, NetworkStatsSnapshot.DnsStats.DnsServer dnsServerStatsBase) throws IOException {
            if (dnsServerStatsBase == null) {
                jsonWriter.nullValue();
                return;
            }
            jsonWriter.beginObject();
            jsonWriter.name("address");
            // A null address is written explicitly as "address": null rather than omitted, so both
            // keys appear for every non-null server.
            if (dnsServerStatsBase.getAddress() == null) {
                jsonWriter.nullValue();
            } else {
                TypeAdapter<String> cachedAddress = this.stringAdapter;
                TypeAdapter<String> addressAdapter = cachedAddress;
                if (cachedAddress == null) {
                    TypeAdapter<String> loadedAddress = this.gson.getAdapter(String.class);
                    this.stringAdapter = loadedAddress;
                    addressAdapter = loadedAddress;
                }
                addressAdapter.write(jsonWriter, dnsServerStatsBase.getAddress());
            }
            jsonWriter.name("endpoint_stats");
            // A null list is written as null, while an empty list goes through the list adapter
            // and is written as [].
            if (dnsServerStatsBase.getEndpointStats() == null) {
                jsonWriter.nullValue();
            } else {
                TypeAdapter<List<NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats>> cachedEndpointStats = this.listAdapter;
                TypeAdapter<List<NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats>> endpointStatsAdapter = cachedEndpointStats;
                if (cachedEndpointStats == null) {
                    // getParameterized returns a wildcard token, so the cast is unchecked. Each
                    // endpoint is written with gson's adapter for EndpointStats.
                    TypeAdapter<List<NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats>> loadedEndpointStats = (TypeAdapter<List<NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats.class));
                    this.listAdapter = loadedEndpointStats;
                    endpointStatsAdapter = loadedEndpointStats;
                }
                endpointStatsAdapter.write(jsonWriter, dnsServerStatsBase.getEndpointStats());
            }
            jsonWriter.endObject();
        }

        public NetworkStatsSnapshot.DnsStats.DnsServer read(JsonReader jsonReader) throws IOException {
            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            }
            jsonReader.beginObject();
            // Both fields start null, so a missing key or a null value leaves that field null in
            // the result. For example, {"address":"x"} yields address x and a null endpoint list.
            String address = null;
            List<NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats> endpointStats = null;
            while (jsonReader.hasNext()) {
                String nextName = jsonReader.nextName();
                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.nextNull();
                } else {
                    // The sentinel 65535 matches no case, which sends unknown keys to skipValue.
                    char fieldIndex = 65535;
                    switch (nextName) {
                        case "address":
                            fieldIndex = 0;
                            break;
                        case "endpoint_stats":
                            fieldIndex = 1;
                            break;
                    }
                    switch (fieldIndex) {
                        case 0:
                            TypeAdapter<String> cachedAddress = this.stringAdapter;
                            TypeAdapter<String> addressAdapter = cachedAddress;
                            if (cachedAddress == null) {
                                TypeAdapter<String> loadedAddress = this.gson.getAdapter(String.class);
                                this.stringAdapter = loadedAddress;
                                addressAdapter = loadedAddress;
                            }
                            address = addressAdapter.read(jsonReader);
                            break;
                        case 1:
                            TypeAdapter<List<NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats>> cachedEndpointStats = this.listAdapter;
                            TypeAdapter<List<NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats>> endpointStatsAdapter = cachedEndpointStats;
                            if (cachedEndpointStats == null) {
                                TypeAdapter<List<NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats>> loadedEndpointStats = (TypeAdapter<List<NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats.class));
                                this.listAdapter = loadedEndpointStats;
                                endpointStatsAdapter = loadedEndpointStats;
                            }
                            // Consumes the whole array, handing each element to whatever adapter
                            // Gson holds for EndpointStats.
                            endpointStats = endpointStatsAdapter.read(jsonReader);
                            break;
                        default:
                            // Unknown members are skipped whole, nested values included.
                            jsonReader.skipValue();
                            break;
                    }
                }
            }
            jsonReader.endObject();
            // An empty object {} yields a DnsServerStats with both fields null, not a null result.
            return new DnsServerStats(address, endpointStats);
        }

        public String toString() {
            return "TypeAdapter(SafeBrowsingNetworkStatistics.DnsStats.Server)";
        }
    }
}
