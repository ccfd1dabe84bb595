package com.peltara.safebrowsingcore.internal;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Concrete HttpStats value built by the adapter's read; it adds no state of its own.
 */
public final class HttpStatsValue2 extends HttpStatsValue {

	/**
	 * JSON keys in constructor order.
	 */
	static final String[] KEYS = {
			"connections_inspected",
			"urls_extracted"
	};

	public HttpStatsValue2(
			long connectionsInspected,
			long urlsExtracted) {
		super(connectionsInspected, urlsExtracted);
	}

	/** Gson adapter for {@link NetworkStatsSnapshot.HttpStats}; a missing, null or unknown key leaves its counter at 0. */
	public static final class GsonTypeAdapter extends TypeAdapter<NetworkStatsSnapshot.HttpStats> {
		@Override
		public void write(JsonWriter out, NetworkStatsSnapshot.HttpStats stats) throws IOException {
			if (stats == null) {
				out.nullValue();
				return;
			}
			NetworkStatsTypeAdapterFactory.writeLongs(out, KEYS,
					stats.getConnectionsInspected(),
					stats.getUrlsExtracted());
		}

		@Override
		public NetworkStatsSnapshot.HttpStats read(JsonReader in) throws IOException {
			long[] v = NetworkStatsTypeAdapterFactory.readLongs(in, KEYS);
			return v == null ? null : new HttpStatsValue2(v[0], v[1]);
		}
	}
}
