/*
 * Stores the 23 TCP counters of a network stats snapshot as public final longs, each assigned once
 * by the constructor, and answers every NetworkStatsSnapshot.TcpStats getter from them. The string
 * form, equality and hashing all walk the same 23 values in constructor order. buildTcpStats in
 * NetworkStatsSnapshot reads these values through the getters, so the order of the fields here has
 * no effect on the metrics output.
 */
package com.peltara.safebrowsingcore.internal;

import com.google.gson.annotations.SerializedName;

public abstract class TcpStatsValue extends NetworkStatsSnapshot.TcpStats {

	/**
	 * All 23 parameters are longs in the same order as the TcpStats getters. Two swapped arguments
	 * compile without complaint and land in the wrong counters, so callers must match this order
	 * exactly.
	 */
	public TcpStatsValue(final long rstSent,
			final long rstReceived,
			final long finSent,
			final long finReceivedEstablished,
			final long finReceivedFinWait2,
			final long finWait2ReceivedOther,
			final long lastAckReceived,
			final long windowClosed,
			final long windowOpen,
			final long missingSegment,
			final long duplicateSegment,
			final long segmentsForwarded,
			final long segmentsReceivedConnecting,
			final long fullForward,
			final long partialForward,
			final long forwardRecoverableError,
			final long forwardUnrecoverableError,
			final long forwardRecvRecoverableError,
			final long forwardRecvUnrecoverableError,
			final long forwardRecvEos,
			final long forwardDescriptorError,
			final long bytesSentForward,
			final long bytesReceivedForward) {
		// Every field is final and assigned only here, so a TcpStatsValue never changes after
		// construction.
		this.rstSent = rstSent;
		this.rstReceived = rstReceived;
		this.finSent = finSent;
		this.finReceivedEstablished = finReceivedEstablished;
		this.finReceivedFinWait2 = finReceivedFinWait2;
		this.finWait2ReceivedOther = finWait2ReceivedOther;
		this.lastAckReceived = lastAckReceived;
		this.windowClosed = windowClosed;
		this.windowOpen = windowOpen;
		this.missingSegment = missingSegment;
		this.duplicateSegment = duplicateSegment;
		this.segmentsForwarded = segmentsForwarded;
		this.segmentsReceivedConnecting = segmentsReceivedConnecting;
		this.fullForward = fullForward;
		this.partialForward = partialForward;
		this.forwardRecoverableError = forwardRecoverableError;
		this.forwardUnrecoverableError = forwardUnrecoverableError;
		this.forwardRecvRecoverableError = forwardRecvRecoverableError;
		this.forwardRecvUnrecoverableError = forwardRecvUnrecoverableError;
		this.forwardRecvEos = forwardRecvEos;
		this.forwardDescriptorError = forwardDescriptorError;
		this.bytesSentForward = bytesSentForward;
		this.bytesReceivedForward = bytesReceivedForward;
	}
	
	/**
	 * The getters are final, so no subclass can make a getter disagree with the stored field that
	 * equals, hashCode and toString read directly.
	 */
	@Override
	@SerializedName("rst_sent")
	public final long getRstSent() {
		return rstSent;
	}
	/**
	 * Fields are public as well. Reading rstSent directly and calling getRstSent always give the
	 * same value.
	 */
	public final long rstSent;
	@Override
	@SerializedName("rst_received")
	public final long getRstReceived() {
		return rstReceived;
	}
	public final long rstReceived;
	@Override
	@SerializedName("fin_sent")
	public final long getFinSent() {
		return finSent;
	}
	public final long finSent;
	@Override
	@SerializedName("fin_received_established")
	public final long getFinReceivedEstablished() {
		return finReceivedEstablished;
	}
	public final long finReceivedEstablished;
	@Override
	@SerializedName("fin_received_fin_wait2")
	public final long getFinReceivedFinWait2() {
		return finReceivedFinWait2;
	}
	public final long finReceivedFinWait2;
	/**
	 * This is a separate counter from finReceivedFinWait2, with its own serialized name and
	 * constructor slot. The two sit next to each other and are easy to swap.
	 */
	@Override
	@SerializedName("fin_wait2_received_other")
	public final long getFinWait2ReceivedOther() {
		return finWait2ReceivedOther;
	}
	public final long finWait2ReceivedOther;
	@Override
	@SerializedName("last_ack_received")
	public final long getLastAckReceived() {
		return lastAckReceived;
	}
	public final long lastAckReceived;
	@Override
	@SerializedName("window_closed")
	public final long getWindowClosed() {
		return windowClosed;
	}
	public final long windowClosed;
	@Override
	@SerializedName("window_open")
	public final long getWindowOpen() {
		return windowOpen;
	}
	public final long windowOpen;
	@Override
	@SerializedName("missing_segment")
	public final long getMissingSegment() {
		return missingSegment;
	}
	public final long missingSegment;
	@Override
	@SerializedName("duplicate_segment")
	public final long getDuplicateSegment() {
		return duplicateSegment;
	}
	public final long duplicateSegment;
	@Override
	@SerializedName("segments_forwarded")
	public final long getSegmentsForwarded() {
		return segmentsForwarded;
	}
	public final long segmentsForwarded;
	@Override
	@SerializedName("segments_received_connecting")
	public final long getSegmentsReceivedConnecting() {
		return segmentsReceivedConnecting;
	}
	public final long segmentsReceivedConnecting;
	@Override
	@SerializedName("full_forward")
	public final long getFullForward() {
		return fullForward;
	}
	public final long fullForward;
	@Override
	@SerializedName("partial_forward")
	public final long getPartialForward() {
		return partialForward;
	}
	public final long partialForward;
	/**
	 * forwardRecoverableError and forwardRecvRecoverableError are distinct counters with separate
	 * parameters and getters.
	 */
	@Override
	@SerializedName("forward_recoverable_error")
	public final long getForwardRecoverableError() {
		return forwardRecoverableError;
	}
	public final long forwardRecoverableError;
	@Override
	@SerializedName("forward_unrecoverable_error")
	public final long getForwardUnrecoverableError() {
		return forwardUnrecoverableError;
	}
	public final long forwardUnrecoverableError;
	/**
	 * Same pairing on the receive side: forwardRecvRecoverableError is not the same counter as
	 * forwardRecoverableError.
	 */
	@Override
	@SerializedName("forward_recv_recoverable_error")
	public final long getForwardRecvRecoverableError() {
		return forwardRecvRecoverableError;
	}
	public final long forwardRecvRecoverableError;
	@Override
	@SerializedName("forward_recv_unrecoverable_error")
	public final long getForwardRecvUnrecoverableError() {
		return forwardRecvUnrecoverableError;
	}
	public final long forwardRecvUnrecoverableError;
	@Override
	@SerializedName("forward_recv_eos")
	public final long getForwardRecvEos() {
		return forwardRecvEos;
	}
	public final long forwardRecvEos;
	@Override
	@SerializedName("forward_descriptor_error")
	public final long getForwardDescriptorError() {
		return forwardDescriptorError;
	}
	public final long forwardDescriptorError;
	/**
	 * The two byte counters are the last two constructor arguments and the last two terms in
	 * equals and hashCode.
	 */
	@Override
	@SerializedName("bytes_sent_forward")
	public final long getBytesSentForward() {
		return bytesSentForward;
	}
	public final long bytesSentForward;
	@Override
	@SerializedName("bytes_received_forward")
	public final long getBytesReceivedForward() {
		return bytesReceivedForward;
	}
	public final long bytesReceivedForward;

	@Override
	public final String toString() {
		// Output begins with TcpStats{ rather than the runtime class name and lists the counters
		// in constructor order, for example TcpStats{rstSent=0, rstReceived=2, and so on through
		// bytesReceivedForward}.
		return "TcpStats{"
			 + "rstSent=" + rstSent + ", "
			 + "rstReceived=" + rstReceived + ", "
			 + "finSent=" + finSent + ", "
			 + "finReceivedEstablished=" + finReceivedEstablished + ", "
			 + "finReceivedFinWait2=" + finReceivedFinWait2 + ", "
			 + "finWait2ReceivedOther=" + finWait2ReceivedOther + ", "
			 + "lastAckReceived=" + lastAckReceived + ", "
			 + "windowClosed=" + windowClosed + ", "
			 + "windowOpen=" + windowOpen + ", "
			 + "missingSegment=" + missingSegment + ", "
			 + "duplicateSegment=" + duplicateSegment + ", "
			 + "segmentsForwarded=" + segmentsForwarded + ", "
			 + "segmentsReceivedConnecting=" + segmentsReceivedConnecting + ", "
			 + "fullForward=" + fullForward + ", "
			 + "partialForward=" + partialForward + ", "
			 + "forwardRecoverableError=" + forwardRecoverableError + ", "
			 + "forwardUnrecoverableError=" + forwardUnrecoverableError + ", "
			 + "forwardRecvRecoverableError=" + forwardRecvRecoverableError + ", "
			 + "forwardRecvUnrecoverableError=" + forwardRecvUnrecoverableError + ", "
			 + "forwardRecvEos=" + forwardRecvEos + ", "
			 + "forwardDescriptorError=" + forwardDescriptorError + ", "
			 + "bytesSentForward=" + bytesSentForward + ", "
			 + "bytesReceivedForward=" + bytesReceivedForward
			+ "}";
	}

	@Override
	public final boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		// Any TcpStats implementation can compare equal, not only TcpStatsValue. The other side is
		// read through its getters, this side through its fields.
		if (o instanceof NetworkStatsSnapshot.TcpStats) {
			final NetworkStatsSnapshot.TcpStats that = (NetworkStatsSnapshot.TcpStats) o;
			// The chain stops at the first differing counter, so two snapshots that differ in
			// rstSent are rejected after one comparison.
			return (this.rstSent == that.getRstSent())
				 && (this.rstReceived == that.getRstReceived())
				 && (this.finSent == that.getFinSent())
				 && (this.finReceivedEstablished == that.getFinReceivedEstablished())
				 && (this.finReceivedFinWait2 == that.getFinReceivedFinWait2())
				 && (this.finWait2ReceivedOther == that.getFinWait2ReceivedOther())
				 && (this.lastAckReceived == that.getLastAckReceived())
				 && (this.windowClosed == that.getWindowClosed())
				 && (this.windowOpen == that.getWindowOpen())
				 && (this.missingSegment == that.getMissingSegment())
				 && (this.duplicateSegment == that.getDuplicateSegment())
				 && (this.segmentsForwarded == that.getSegmentsForwarded())
				 && (this.segmentsReceivedConnecting == that.getSegmentsReceivedConnecting())
				 && (this.fullForward == that.getFullForward())
				 && (this.partialForward == that.getPartialForward())
				 && (this.forwardRecoverableError == that.getForwardRecoverableError())
				 && (this.forwardUnrecoverableError == that.getForwardUnrecoverableError())
				 && (this.forwardRecvRecoverableError == that.getForwardRecvRecoverableError())
				 && (this.forwardRecvUnrecoverableError == that.getForwardRecvUnrecoverableError())
				 && (this.forwardRecvEos == that.getForwardRecvEos())
				 && (this.forwardDescriptorError == that.getForwardDescriptorError())
				 && (this.bytesSentForward == that.getBytesSentForward())
				 && (this.bytesReceivedForward == that.getBytesReceivedForward());
		}
		return false;
	}

	/**
	 * Because equals accepts any TcpStats, another subclass that can compare equal to this one
	 * needs the same formula over the same 23 values to produce an equal hash code.
	 */
	@Override
	public final int hashCode() {
		// Starting from 1, each counter in constructor order multiplies h by 1000003 and then XORs
		// in the counter folded to 32 bits. Reordering the fields therefore changes every hash.
		int h = 1;
		h *= 1000003;
		// Shifting the high half down and XORing mixes it into the low half, and the compound
		// assignment keeps only the low 32 bits. For rstSent 4294967298 (high half 1, low half 2),
		// this XORs 3 into h.
		h ^= (rstSent >>> 32) ^ rstSent;
		h *= 1000003;
		h ^= (rstReceived >>> 32) ^ rstReceived;
		h *= 1000003;
		h ^= (finSent >>> 32) ^ finSent;
		h *= 1000003;
		h ^= (finReceivedEstablished >>> 32) ^ finReceivedEstablished;
		h *= 1000003;
		h ^= (finReceivedFinWait2 >>> 32) ^ finReceivedFinWait2;
		h *= 1000003;
		h ^= (finWait2ReceivedOther >>> 32) ^ finWait2ReceivedOther;
		h *= 1000003;
		h ^= (lastAckReceived >>> 32) ^ lastAckReceived;
		h *= 1000003;
		h ^= (windowClosed >>> 32) ^ windowClosed;
		h *= 1000003;
		h ^= (windowOpen >>> 32) ^ windowOpen;
		h *= 1000003;
		h ^= (missingSegment >>> 32) ^ missingSegment;
		h *= 1000003;
		h ^= (duplicateSegment >>> 32) ^ duplicateSegment;
		h *= 1000003;
		h ^= (segmentsForwarded >>> 32) ^ segmentsForwarded;
		h *= 1000003;
		h ^= (segmentsReceivedConnecting >>> 32) ^ segmentsReceivedConnecting;
		h *= 1000003;
		h ^= (fullForward >>> 32) ^ fullForward;
		h *= 1000003;
		h ^= (partialForward >>> 32) ^ partialForward;
		h *= 1000003;
		h ^= (forwardRecoverableError >>> 32) ^ forwardRecoverableError;
		h *= 1000003;
		h ^= (forwardUnrecoverableError >>> 32) ^ forwardUnrecoverableError;
		h *= 1000003;
		h ^= (forwardRecvRecoverableError >>> 32) ^ forwardRecvRecoverableError;
		h *= 1000003;
		h ^= (forwardRecvUnrecoverableError >>> 32) ^ forwardRecvUnrecoverableError;
		h *= 1000003;
		h ^= (forwardRecvEos >>> 32) ^ forwardRecvEos;
		h *= 1000003;
		h ^= (forwardDescriptorError >>> 32) ^ forwardDescriptorError;
		h *= 1000003;
		h ^= (bytesSentForward >>> 32) ^ bytesSentForward;
		h *= 1000003;
		// There is no multiply after the last XOR, so bytesReceivedForward enters the result
		// without being scaled.
		h ^= (bytesReceivedForward >>> 32) ^ bytesReceivedForward;
		return h;
	}

}
