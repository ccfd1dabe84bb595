/*
 * Converts TLS statistics to and from a JSON object with three snake_case counter keys, using
 * Gson's streaming reader and writer. The nested adapter writes any TlsStats through its getters
 * and reads into a new TlsStatsValue2, which only forwards the three counts to its superclass.
 * Both directions share one Long adapter that is fetched from Gson on first use and kept in a
 * volatile field.
 */
package com.peltara.safebrowsingcore.internal;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class TlsStatsValue2 extends TlsStatsValue {

    /**
     * Arguments reach the superclass in the same positional order. All three are long, so swapping
     * two would still compile and would quietly mix the counters.
     */
    public TlsStatsValue2(
			long tlsConnectionsInspected,
			long tlsHostnamesExtracted,
			long httpTlsConnectionsBlocked) {
		super(tlsConnectionsInspected, tlsHostnamesExtracted, httpTlsConnectionsBlocked);
	}

    /** Gson adapter for {@link SafeBrowsingNetworkStatistics.TlsStats}; the Long adapter is looked up lazily. */
    public static final class GsonTypeAdapter extends TypeAdapter<SafeBrowsingNetworkStatistics.TlsStats> {
        /**
         * Null until the first write or read asks Gson for it. Volatile, so an adapter stored by
         * one thread is visible to other threads sharing this instance.
         */
        public volatile TypeAdapter<Long> longAdapter;
        public final Gson gson;

        public GsonTypeAdapter(Gson gson) {
            this.gson = gson;
        }

	@Override
            public void write(JsonWriter out, SafeBrowsingNetworkStatistics.TlsStats anObject) throws IOException {
                // A null stats object is written as a JSON null, not as an empty object.
                if (anObject == null) {
                    out.nullValue();
                    return;
                }
                TypeAdapter<Long> typeAdapter;
                out.beginObject();
                // Every counter is written, including zeros, always in this key order. For
                // example, counts 5, 2 and 0 give
                // {"tls_connections_inspected":5,"tls_hostnames_extracted":2,"http_tls_connections_blocked":0}.
                out.name("tls_connections_inspected");
                // The field is copied into a local so the null check and the call below use the
                // same value, even if another thread sets the field in between.
                typeAdapter = longAdapter;
                if (typeAdapter == null) {
                    typeAdapter = gson.getAdapter(Long.class);
                    longAdapter = typeAdapter;
                }
                typeAdapter.write(out, anObject.getTlsConnectionsInspected());
                out.name("tls_hostnames_extracted");
                typeAdapter = longAdapter;
                if (typeAdapter == null) {
                    typeAdapter = gson.getAdapter(Long.class);
                    longAdapter = typeAdapter;
                }
                typeAdapter.write(out, anObject.getTlsHostnamesExtracted());
                out.name("http_tls_connections_blocked");
                typeAdapter = longAdapter;
                if (typeAdapter == null) {
                    typeAdapter = gson.getAdapter(Long.class);
                    longAdapter = typeAdapter;
                }
                typeAdapter.write(out, anObject.getHttpTlsConnectionsBlocked());
                out.endObject();
            }
            @Override
            public SafeBrowsingNetworkStatistics.TlsStats read(JsonReader in) throws IOException {
                // A JSON null token is consumed and yields a null result, which mirrors how write
                // handles null.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                in.beginObject();
                TypeAdapter<Long> typeAdapter;
                // fields
                long tlsConnectionsInspected = 0L;
                // Counters start at zero, so a missing key or a key set to null decodes as 0. An
                // empty object {} gives 0, 0 and 0.
                long tlsHostnamesExtracted = 0L;
                long httpTlsConnectionsBlocked = 0L;
                while (in.hasNext()) {
                    String _name = in.nextName();
                    // Null values are consumed and skipped here. This also keeps a null Long from
                    // reaching the unboxing assignments below.
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        continue;
                    }
                    // Keys match exactly and case-sensitively, and may come in any order. A
                    // repeated key keeps its last value, so
                    // {"tls_hostnames_extracted":1,"tls_hostnames_extracted":4} reads as 4.
                    if ("tls_connections_inspected".equals(_name)) {
                        typeAdapter = longAdapter;
                        if (typeAdapter == null) {
                            typeAdapter = gson.getAdapter(Long.class);
                            longAdapter = typeAdapter;
                        }
                        tlsConnectionsInspected = typeAdapter.read(in);
                        continue;
                    } else {
                        if ("tls_hostnames_extracted".equals(_name)) {
                            typeAdapter = longAdapter;
                            if (typeAdapter == null) {
                                typeAdapter = gson.getAdapter(Long.class);
                                longAdapter = typeAdapter;
                            }
                            tlsHostnamesExtracted = typeAdapter.read(in);
                            continue;
                        } else {
                            if ("http_tls_connections_blocked".equals(_name)) {
                                typeAdapter = longAdapter;
                                if (typeAdapter == null) {
                                    typeAdapter = gson.getAdapter(Long.class);
                                    longAdapter = typeAdapter;
                                }
                                httpTlsConnectionsBlocked = typeAdapter.read(in);
                                continue;
                            } else {
                                // The whole value of an unrecognized key is consumed, including
                                // nested objects or arrays, so the keys that follow still parse.
                                in.skipValue();
                                continue;
                            }
                        }
                    }
                }
                in.endObject();
                // A value the Long adapter cannot parse makes read throw before this point, so no
                // partly filled object is returned.
                return new TlsStatsValue2((tlsConnectionsInspected),(tlsHostnamesExtracted),(httpTlsConnectionsBlocked));
            }

        @Override
        public String toString() {
            return "TypeAdapter(SafeBrowsingNetworkStatistics.TlsStats)";
        }
    }
}
