package com.peltara.safebrowsingcore.internal;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Concrete TcpStats value built by the adapter's read; it adds no state of its own.
 */
public final class TcpStatsValue2 extends TcpStatsValue {

	/**
	 * JSON keys in constructor order.
	 */
	static final String[] KEYS = {
			"rst_sent",
			"rst_received",
			"fin_sent",
			"fin_received_established",
			"fin_received_fin_wait2",
			"fin_wait2_received_other",
			"last_ack_received",
			"window_closed",
			"window_open",
			"missing_segment",
			"duplicate_segment",
			"segments_forwarded",
			"segments_received_connecting",
			"full_forward",
			"partial_forward",
			"forward_recoverable_error",
			"forward_unrecoverable_error",
			"forward_recv_recoverable_error",
			"forward_recv_unrecoverable_error",
			"forward_recv_eos",
			"forward_descriptor_error",
			"bytes_sent_forward",
			"bytes_received_forward"
	};

	public TcpStatsValue2(
			long rstSent,
			long rstReceived,
			long finSent,
			long finReceivedEstablished,
			long finReceivedFinWait2,
			long finWait2ReceivedOther,
			long lastAckReceived,
			long windowClosed,
			long windowOpen,
			long missingSegment,
			long duplicateSegment,
			long segmentsForwarded,
			long segmentsReceivedConnecting,
			long fullForward,
			long partialForward,
			long forwardRecoverableError,
			long forwardUnrecoverableError,
			long forwardRecvRecoverableError,
			long forwardRecvUnrecoverableError,
			long forwardRecvEos,
			long forwardDescriptorError,
			long bytesSentForward,
			long bytesReceivedForward) {
		super(rstSent, rstReceived, finSent, finReceivedEstablished, finReceivedFinWait2, finWait2ReceivedOther, lastAckReceived, windowClosed, windowOpen, missingSegment, duplicateSegment, segmentsForwarded, segmentsReceivedConnecting, fullForward, partialForward, forwardRecoverableError, forwardUnrecoverableError, forwardRecvRecoverableError, forwardRecvUnrecoverableError, forwardRecvEos, forwardDescriptorError, bytesSentForward, bytesReceivedForward);
	}

	/** Gson adapter for {@link NetworkStatsSnapshot.TcpStats}; a missing, null or unknown key leaves its counter at 0. */
	public static final class GsonTypeAdapter extends TypeAdapter<NetworkStatsSnapshot.TcpStats> {
		@Override
		public void write(JsonWriter out, NetworkStatsSnapshot.TcpStats stats) throws IOException {
			if (stats == null) {
				out.nullValue();
				return;
			}
			NetworkStatsTypeAdapterFactory.writeLongs(out, KEYS,
					stats.getRstSent(),
					stats.getRstReceived(),
					stats.getFinSent(),
					stats.getFinReceivedEstablished(),
					stats.getFinReceivedFinWait2(),
					stats.getFinWait2ReceivedOther(),
					stats.getLastAckReceived(),
					stats.getWindowClosed(),
					stats.getWindowOpen(),
					stats.getMissingSegment(),
					stats.getDuplicateSegment(),
					stats.getSegmentsForwarded(),
					stats.getSegmentsReceivedConnecting(),
					stats.getFullForward(),
					stats.getPartialForward(),
					stats.getForwardRecoverableError(),
					stats.getForwardUnrecoverableError(),
					stats.getForwardRecvRecoverableError(),
					stats.getForwardRecvUnrecoverableError(),
					stats.getForwardRecvEos(),
					stats.getForwardDescriptorError(),
					stats.getBytesSentForward(),
					stats.getBytesReceivedForward());
		}

		@Override
		public NetworkStatsSnapshot.TcpStats read(JsonReader in) throws IOException {
			long[] v = NetworkStatsTypeAdapterFactory.readLongs(in, KEYS);
			return v == null ? null : new TcpStatsValue2(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13], v[14], v[15], v[16], v[17], v[18], v[19], v[20], v[21], v[22]);
		}
	}
}
