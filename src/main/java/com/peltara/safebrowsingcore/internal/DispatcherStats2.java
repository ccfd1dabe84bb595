/*
 * Converts dispatcher event counters to and from a flat JSON object with the keys write_events,
 * read_events and error_events, using Gson's streaming API. The nested adapter's write accepts any
 * NetworkStatsSnapshot.DispatcherStats and reads its three getters, while read gathers members
 * into locals in whatever order they arrive and builds a DispatcherStats2 at the end. One Long
 * adapter, fetched lazily from the Gson instance and cached in a volatile field, serves every
 * counter in both directions. Reading tolerates missing, null and unknown members, so a decoded
 * object still carries three primitive longs.
 */
package com.peltara.safebrowsingcore.internal;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Concrete DispatcherStats built by the adapter's read; the constructor passes the three counters
 * straight to the superclass constructor.
 */
public final class DispatcherStats2 extends DispatcherStats {
    public DispatcherStats2(long writeEvents, long readEvents, long errorEvents) {
        super(writeEvents, readEvents, errorEvents);
    }

    /**
     * Gson adapter for the dispatcher counters; its only state is the Gson instance and the cached
     * Long adapter.
     */
    static public final class DispatcherStatsTypeAdapter extends TypeAdapter<NetworkStatsSnapshot.DispatcherStats> {

        public final Gson gson;
        /**
         * Filled from gson on first use and then reused by all three counters, in write and read
         * alike, because each counter is a primitive long boxed with Long.valueOf. Racing threads
         * may each fetch one, and the last store is kept.
         */
        public volatile TypeAdapter<Long> longAdapter;

        public DispatcherStatsTypeAdapter(Gson gson) {
            this.gson = gson;
        }

        public void write(JsonWriter jsonWriter, NetworkStatsSnapshot.DispatcherStats dispatcherStatsBase) throws IOException {
            // A null snapshot becomes a JSON null rather than an empty object, and read turns that
            // null back into a null result.
            if (dispatcherStatsBase == null) {
                jsonWriter.nullValue();
                return;
            }
            jsonWriter.beginObject();
            jsonWriter.name("write_events");
            // The volatile field is read once into a local, so the null check and the later call
            // use the same reference even if another thread stores into the field in between.
            TypeAdapter<Long> cachedWriteEvents = this.longAdapter;
            TypeAdapter<Long> writeEventsAdapter = cachedWriteEvents;
            if (cachedWriteEvents == null) {
                TypeAdapter<Long> loadedWriteEvents = this.gson.getAdapter(Long.class);
                this.longAdapter = loadedWriteEvents;
                writeEventsAdapter = loadedWriteEvents;
            }
            // Keys map to accessors as write_events from getWriteEvents(), read_events from
            // getReadEvents() and error_events from getErrorEvents(). This must stay in step with the constructor order used in
            // read.
            writeEventsAdapter.write(jsonWriter, Long.valueOf(dispatcherStatsBase.getWriteEvents()));
            jsonWriter.name("read_events");
            TypeAdapter<Long> cachedReadEvents = this.longAdapter;
            TypeAdapter<Long> readEventsAdapter = cachedReadEvents;
            if (cachedReadEvents == null) {
                TypeAdapter<Long> loadedReadEvents = this.gson.getAdapter(Long.class);
                this.longAdapter = loadedReadEvents;
                readEventsAdapter = loadedReadEvents;
            }
            readEventsAdapter.write(jsonWriter, Long.valueOf(dispatcherStatsBase.getReadEvents()));
            jsonWriter.name("error_events");
            TypeAdapter<Long> cachedErrorEvents = this.longAdapter;
            TypeAdapter<Long> errorEventsAdapter = cachedErrorEvents;
            if (cachedErrorEvents == null) {
                TypeAdapter<Long> loadedErrorEvents = this.gson.getAdapter(Long.class);
                this.longAdapter = loadedErrorEvents;
                errorEventsAdapter = loadedErrorEvents;
            }
            errorEventsAdapter.write(jsonWriter, Long.valueOf(dispatcherStatsBase.getErrorEvents()));
            jsonWriter.endObject();
        }

        public NetworkStatsSnapshot.DispatcherStats read(JsonReader jsonReader) throws IOException {
            // A JSON null in place of the whole object is consumed and yields null, leaving the
            // reader positioned after it.
            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            }
            jsonReader.beginObject();
            // Counters default to 0, so a missing key or a key with a null value decodes as 0.
            // Example: {"write_events":5,"read_events":null,"x":1} gives write 5, read 0 and error
            // 0.
            long writeEvents = 0;
            long readEvents = 0;
            long errorEvents = 0;
            while (jsonReader.hasNext()) {
                String nextName = jsonReader.nextName();
                // A null member value is consumed and ignored. This check runs before the name is
                // mapped, so it covers unknown keys as well.
                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.nextNull();
                } else {
                    // 65535 is a sentinel that no case below matches, so any unrecognised key
                    // falls through to default and its value is skipped.
                    char fieldIndex = 65535;
                    switch (nextName) {
                        case "error_events":
                            fieldIndex = 0;
                            break;
                        case "read_events":
                            fieldIndex = 1;
                            break;
                        case "write_events":
                            fieldIndex = 2;
                            break;
                    }
                    // If a key appears more than once, each occurrence overwrites its local, so
                    // the last value read wins.
                    switch (fieldIndex) {
                        case 0:
                            TypeAdapter<Long> cachedErrorEvents = this.longAdapter;
                            TypeAdapter<Long> errorEventsAdapter = cachedErrorEvents;
                            if (cachedErrorEvents == null) {
                                TypeAdapter<Long> loadedErrorEvents = this.gson.getAdapter(Long.class);
                                this.longAdapter = loadedErrorEvents;
                                errorEventsAdapter = loadedErrorEvents;
                            }
                            errorEvents = errorEventsAdapter.read(jsonReader).longValue();
                            break;
                        case 1:
                            TypeAdapter<Long> cachedReadEvents = this.longAdapter;
                            TypeAdapter<Long> readEventsAdapter = cachedReadEvents;
                            if (cachedReadEvents == null) {
                                TypeAdapter<Long> loadedReadEvents = this.gson.getAdapter(Long.class);
                                this.longAdapter = loadedReadEvents;
                                readEventsAdapter = loadedReadEvents;
                            }
                            readEvents = readEventsAdapter.read(jsonReader).longValue();
                            break;
                        case 2:
                            TypeAdapter<Long> cachedWriteEvents = this.longAdapter;
                            TypeAdapter<Long> writeEventsAdapter = cachedWriteEvents;
                            if (cachedWriteEvents == null) {
                                TypeAdapter<Long> loadedWriteEvents = this.gson.getAdapter(Long.class);
                                this.longAdapter = loadedWriteEvents;
                                writeEventsAdapter = loadedWriteEvents;
                            }
                            writeEvents = writeEventsAdapter.read(jsonReader).longValue();
                            break;
                        default:
                            // skipValue discards a whole value, including a nested object or
                            // array, so an unknown member cannot leave the reader out of step.
                            jsonReader.skipValue();
                            break;
                    }
                }
            }
            jsonReader.endObject();
            // The arguments go in write, read, error order, which differs from the order of the
            // switch cases above.
            return new DispatcherStats2(writeEvents, readEvents, errorEvents);
        }

        public String toString() {
            return "TypeAdapter(SafeBrowsingNetworkStatistics.DispatcherStats)";
        }
    }
}
