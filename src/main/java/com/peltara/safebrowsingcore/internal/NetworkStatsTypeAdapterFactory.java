package com.peltara.safebrowsingcore.internal;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Gson factory that reads and writes a {@link NetworkStatsSnapshot} and each of its nested stats
 * through the adapters of their concrete value classes.
 */
public final class NetworkStatsTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> raw = type.getRawType();
        TypeAdapter<?> adapter = null;
        if (raw == NetworkStatsSnapshot.class || raw == SafeBrowsingNetworkStatistics.class) {
            adapter = new NetworkStatisticsValue.GsonTypeAdapter(gson);
        } else if (raw == NetworkStatsSnapshot.TcpStats.class) {
            adapter = new TcpStatsValue2.GsonTypeAdapter();
        } else if (raw == NetworkStatsSnapshot.UdpStats.class) {
            adapter = new UdpStatsValue2.GsonTypeAdapter(gson);
        } else if (raw == NetworkStatsSnapshot.FlowStats.class) {
            adapter = new FlowStats2.GsonTypeAdapter();
        } else if (raw == NetworkStatsSnapshot.HttpStats.class) {
            adapter = new HttpStatsValue2.GsonTypeAdapter();
        } else if (raw == NetworkStatsSnapshot.TlsStats.class) {
            adapter = new TlsStatsValue2.GsonTypeAdapter(gson);
        } else if (raw == NetworkStatsSnapshot.DnsStats.class) {
            adapter = new DnsStats2.DnsStatsTypeAdapter(gson);
        } else if (raw == NetworkStatsSnapshot.DnsStats.DnsServer.class) {
            adapter = new DnsServerStats.DnsServerStatsTypeAdapter(gson);
        } else if (raw == NetworkStatsSnapshot.DnsStats.DnsServer.EndpointStats.class) {
            adapter = new EndpointStats2.EndpointStatsTypeAdapter(gson);
        } else if (raw == NetworkStatsSnapshot.DispatcherStats.class) {
            adapter = new DispatcherStats2.DispatcherStatsTypeAdapter(gson);
        }
        return (TypeAdapter<T>) adapter;
    }

    /**
     * Reads one JSON object of long counters into an array in the order of keys; null for a JSON
     * null. A missing, null or unknown key leaves its counter at 0.
     */
    static long[] readLongs(JsonReader in, String[] keys) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        List<String> names = Arrays.asList(keys);
        long[] values = new long[keys.length];
        in.beginObject();
        while (in.hasNext()) {
            int index = names.indexOf(in.nextName());
            if (index < 0 || in.peek() == JsonToken.NULL) {
                in.skipValue();
            } else {
                values[index] = in.nextLong();
            }
        }
        in.endObject();
        return values;
    }

    static void writeLongs(JsonWriter out, String[] keys, long... values) throws IOException {
        out.beginObject();
        for (int i = 0; i < keys.length; i++) {
            out.name(keys[i]).value(values[i]);
        }
        out.endObject();
    }
}
