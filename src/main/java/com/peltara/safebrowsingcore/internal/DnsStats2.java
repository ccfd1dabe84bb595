/*
 * Converts the DNS statistics block to and from JSON: three long counters, packets_inspected,
 * hostnames_extracted and queries_blocked, plus a servers list. write takes any
 * NetworkStatsSnapshot.DnsStats and emits the keys in a fixed order, while read accepts them in
 * any order and builds a DnsStats2 once the object ends. The counters share one lazily cached Long
 * adapter, and the servers list uses a cached List adapter that delegates each element to the
 * adapter Gson resolves for DnsServer. Missing or null counters decode as 0, a missing or null
 * servers member decodes as null, and unknown keys are skipped.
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
 * Concrete DnsStats built by read; the three counters and then the servers list go straight to the
 * superclass constructor.
 */
public final class DnsStats2 extends DnsStats {
    public DnsStats2(long packetsInspected, long hostnamesExtracted, long queriesBlocked, List<NetworkStatsSnapshot.DnsStats.DnsServer> servers) {
        super(packetsInspected, hostnamesExtracted, queriesBlocked, servers);
    }

    static public final class DnsStatsTypeAdapter extends TypeAdapter<NetworkStatsSnapshot.DnsStats> {

        public final Gson gson;
        /**
         * Both adapters are fetched from gson on first use and then reused. Threads that race may
         * each fetch one, and the last store is kept. The list adapter serializes each element
         * with whatever adapter gson has for DnsServer.
         */
        public volatile TypeAdapter<List<NetworkStatsSnapshot.DnsStats.DnsServer>> listAdapter;
        /**
         * Used for all three counters in both write and read, since each is a primitive long boxed
         * with Long.valueOf.
         */
        public volatile TypeAdapter<Long> longAdapter;

        public DnsStatsTypeAdapter(Gson gson) {
            this.gson = gson;
        }

        public void write(JsonWriter jsonWriter, NetworkStatsSnapshot.DnsStats dnsStatsBase) throws IOException {
            // A null stats object is written as a JSON null, which read maps back to null.
            if (dnsStatsBase == null) {
                jsonWriter.nullValue();
                return;
            }
            jsonWriter.beginObject();
            jsonWriter.name("packets_inspected");
            // The volatile field is copied into a local once, so the check and the call that
            // follows see the same adapter.
            TypeAdapter<Long> cachedPacketsInspected = this.longAdapter;
            TypeAdapter<Long> packetsInspectedAdapter = cachedPacketsInspected;
            if (cachedPacketsInspected == null) {
                TypeAdapter<Long> loadedPacketsInspected = this.gson.getAdapter(Long.class);
                this.longAdapter = loadedPacketsInspected;
                packetsInspectedAdapter = loadedPacketsInspected;
            }
            // Each key is written from its getter. This must match the constructor order used in
            // read.
            packetsInspectedAdapter.write(jsonWriter, Long.valueOf(dnsStatsBase.getPacketsInspected()));
            jsonWriter.name("hostnames_extracted");
            TypeAdapter<Long> cachedHostnamesExtracted = this.longAdapter;
            TypeAdapter<Long> hostnamesExtractedAdapter = cachedHostnamesExtracted;
            if (cachedHostnamesExtracted == null) {
                TypeAdapter<Long> loadedHostnamesExtracted = this.gson.getAdapter(Long.class);
                this.longAdapter = loadedHostnamesExtracted;
                hostnamesExtractedAdapter = loadedHostnamesExtracted;
            }
            hostnamesExtractedAdapter.write(jsonWriter, Long.valueOf(dnsStatsBase.getHostnamesExtracted()));
            jsonWriter.name("queries_blocked");
            TypeAdapter<Long> cachedQueriesBlocked = this.longAdapter;
            TypeAdapter<Long> queriesBlockedAdapter = cachedQueriesBlocked;
            if (cachedQueriesBlocked == null) {
                TypeAdapter<Long> loadedQueriesBlocked = this.gson.getAdapter(Long.class);
                this.longAdapter = loadedQueriesBlocked;
                queriesBlockedAdapter = loadedQueriesBlocked;
            }
            queriesBlockedAdapter.write(jsonWriter, Long.valueOf(dnsStatsBase.getQueriesBlocked()));
            jsonWriter.name("servers");
            // Only the servers list can be null here. The counters are primitives and are always
            // written as numbers.
            if (dnsStatsBase.getServers() == null) {
                jsonWriter.nullValue();
            } else {
                TypeAdapter<List<NetworkStatsSnapshot.DnsStats.DnsServer>> cachedServers = this.listAdapter;
                TypeAdapter<List<NetworkStatsSnapshot.DnsStats.DnsServer>> serversAdapter = cachedServers;
                if (cachedServers == null) {
                    // getParameterized builds the List<DnsServer> type at runtime, and the adapter
                    // it returns is typed with a wildcard, hence the unchecked cast.
                    TypeAdapter<List<NetworkStatsSnapshot.DnsStats.DnsServer>> loadedServers = (TypeAdapter<List<NetworkStatsSnapshot.DnsStats.DnsServer>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, NetworkStatsSnapshot.DnsStats.DnsServer.class));
                    this.listAdapter = loadedServers;
                    serversAdapter = loadedServers;
                }
                serversAdapter.write(jsonWriter, dnsStatsBase.getServers());
            }
            jsonWriter.endObject();
        }

        public NetworkStatsSnapshot.DnsStats read(JsonReader jsonReader) throws IOException {
            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            }
            jsonReader.beginObject();
            // Counters start at 0 and servers starts at null, and these defaults are what the
            // result holds for any key that is absent.
            long packetsInspected = 0;
            long hostnamesExtracted = 0;
            long queriesBlocked = 0;
            List<NetworkStatsSnapshot.DnsStats.DnsServer> servers = null;
            while (jsonReader.hasNext()) {
                String nextName = jsonReader.nextName();
                // A null member is consumed and its default kept. Example:
                // {"servers":null,"queries_blocked":7} gives servers null, queries 7 and both
                // other counters 0.
                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.nextNull();
                } else {
                    // 65535 matches no case below, so an unrecognised key reaches default and is
                    // skipped.
                    char fieldIndex = 65535;
                    switch (nextName) {
                        case "servers":
                            fieldIndex = 0;
                            break;
                        case "queries_blocked":
                            fieldIndex = 1;
                            break;
                        case "hostnames_extracted":
                            fieldIndex = 2;
                            break;
                        case "packets_inspected":
                            fieldIndex = 3;
                            break;
                    }
                    switch (fieldIndex) {
                        case 0:
                            TypeAdapter<List<NetworkStatsSnapshot.DnsStats.DnsServer>> cachedServers = this.listAdapter;
                            TypeAdapter<List<NetworkStatsSnapshot.DnsStats.DnsServer>> serversAdapter = cachedServers;
                            if (cachedServers == null) {
                                TypeAdapter<List<NetworkStatsSnapshot.DnsStats.DnsServer>> loadedServers = (TypeAdapter<List<NetworkStatsSnapshot.DnsStats.DnsServer>>) this.gson.getAdapter(TypeToken.getParameterized(List.class, NetworkStatsSnapshot.DnsStats.DnsServer.class));
                                this.listAdapter = loadedServers;
                                serversAdapter = loadedServers;
                            }
                            // The list adapter consumes the whole array and decodes each element
                            // with Gson's DnsServer adapter.
                            servers = serversAdapter.read(jsonReader);
                            break;
                        case 1:
                            TypeAdapter<Long> cachedQueriesBlocked = this.longAdapter;
                            TypeAdapter<Long> queriesBlockedAdapter = cachedQueriesBlocked;
                            if (cachedQueriesBlocked == null) {
                                TypeAdapter<Long> loadedQueriesBlocked = this.gson.getAdapter(Long.class);
                                this.longAdapter = loadedQueriesBlocked;
                                queriesBlockedAdapter = loadedQueriesBlocked;
                            }
                            // longValue unboxes the Long from the shared adapter. A repeated key
                            // overwrites the earlier value, so the last one wins.
                            queriesBlocked = queriesBlockedAdapter.read(jsonReader).longValue();
                            break;
                        case 2:
                            TypeAdapter<Long> cachedHostnamesExtracted = this.longAdapter;
                            TypeAdapter<Long> hostnamesExtractedAdapter = cachedHostnamesExtracted;
                            if (cachedHostnamesExtracted == null) {
                                TypeAdapter<Long> loadedHostnamesExtracted = this.gson.getAdapter(Long.class);
                                this.longAdapter = loadedHostnamesExtracted;
                                hostnamesExtractedAdapter = loadedHostnamesExtracted;
                            }
                            hostnamesExtracted = hostnamesExtractedAdapter.read(jsonReader).longValue();
                            break;
                        case 3:
                            TypeAdapter<Long> cachedPacketsInspected = this.longAdapter;
                            TypeAdapter<Long> packetsInspectedAdapter = cachedPacketsInspected;
                            if (cachedPacketsInspected == null) {
                                TypeAdapter<Long> loadedPacketsInspected = this.gson.getAdapter(Long.class);
                                this.longAdapter = loadedPacketsInspected;
                                packetsInspectedAdapter = loadedPacketsInspected;
                            }
                            packetsInspected = packetsInspectedAdapter.read(jsonReader).longValue();
                            break;
                        default:
                            // skipValue drops the entire value of an unknown key, so the loop
                            // resumes at the next member name.
                            jsonReader.skipValue();
                            break;
                    }
                }
            }
            jsonReader.endObject();
            // The constructor arguments follow the write order, not the order of the switch cases.
            return new DnsStats2(packetsInspected, hostnamesExtracted, queriesBlocked, servers);
        }

        public String toString() {
            return "TypeAdapter(SafeBrowsingNetworkStatistics.DnsStats)";
        }
    }
}
