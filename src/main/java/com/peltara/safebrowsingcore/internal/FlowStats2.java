package com.peltara.safebrowsingcore.internal;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Concrete FlowStats value built by the adapter's read; it adds no state of its own.
 */
public final class FlowStats2 extends FlowStats {

	/**
	 * JSON keys in constructor order.
	 */
	static final String[] KEYS = {
			"tcp_flows_created",
			"udp_flows_created",
			"max_concurrent_tcp_flows",
			"max_concurrent_udp_flows",
			"tcp_flows_timed_out",
			"udp_flows_timed_out",
			"bytes_sent_tunnel",
			"bytes_received_tunnel",
			"udp_flows_port_blocked",
			"tcp_flows_port_blocked"
	};

	public FlowStats2(
			long tcpFlowsCreated,
			long udpFlowsCreated,
			long maxConcurrentTcpFlows,
			long maxConcurrentUdpFlows,
			long tcpFlowsTimedOut,
			long udpFlowsTimedOut,
			long bytesSentTunnel,
			long bytesReceivedTunnel,
			long udpFlowsPortBlocked,
			long tcpFlowsPortBlocked) {
		super(tcpFlowsCreated, udpFlowsCreated, maxConcurrentTcpFlows, maxConcurrentUdpFlows, tcpFlowsTimedOut, udpFlowsTimedOut, bytesSentTunnel, bytesReceivedTunnel, udpFlowsPortBlocked, tcpFlowsPortBlocked);
	}

	/** Gson adapter for {@link NetworkStatsSnapshot.FlowStats}; a missing, null or unknown key leaves its counter at 0. */
	public static final class GsonTypeAdapter extends TypeAdapter<NetworkStatsSnapshot.FlowStats> {
		@Override
		public void write(JsonWriter out, NetworkStatsSnapshot.FlowStats stats) throws IOException {
			if (stats == null) {
				out.nullValue();
				return;
			}
			NetworkStatsTypeAdapterFactory.writeLongs(out, KEYS,
					stats.getTcpFlowsCreated(),
					stats.getUdpFlowsCreated(),
					stats.getMaxConcurrentTcpFlows(),
					stats.getMaxConcurrentUdpFlows(),
					stats.getTcpFlowsTimedOut(),
					stats.getUdpFlowsTimedOut(),
					stats.getBytesSentTunnel(),
					stats.getBytesReceivedTunnel(),
					stats.getUdpFlowsPortBlocked(),
					stats.getTcpFlowsPortBlocked());
		}

		@Override
		public NetworkStatsSnapshot.FlowStats read(JsonReader in) throws IOException {
			long[] v = NetworkStatsTypeAdapterFactory.readLongs(in, KEYS);
			return v == null ? null : new FlowStats2(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9]);
		}
	}
}
