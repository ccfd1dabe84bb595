/*
 * Converts UDP forwarding statistics to and from a flat JSON object of thirteen snake_case long
 * counters, using Gson's streaming API. The nested adapter writes any UdpStats through its getters
 * and reads into a new UdpStatsValue2, whose constructor passes all thirteen counts to its
 * superclass. A single Long adapter, fetched lazily from Gson and cached in a volatile field, does
 * every number conversion in both directions. Counters that are missing or null in the input
 * become zero, and unknown keys are skipped.
 */
package com.peltara.safebrowsingcore.internal;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * This is the concrete UdpStats type that the adapter's read method builds. Its constructor is the
 * only code it adds.
 */
public final class UdpStatsValue2 extends UdpStatsValue  {

    /**
     * The thirteen counts are all long and are matched only by position. Any change to this list
     * must be made in the same order in the read method's constructor call, or values will land in
     * the wrong counters without any error.
     */
    public UdpStatsValue2(
			long packetsIntercepted,
			long icmpUnreachSent,
			long datagramsSent,
			long datagramsReceived,
			long forwardSendError,
			long forwardRecvErrorRecoverable,
			long forwardRecvError,
			long bytesSentForward,
			long bytesReceivedForward,
			long unreachableNetwork,
			long unreachableHost,
			long unreachableProtocol,
			long unreachablePort
	) {
		// Forwards each argument unchanged to the superclass in the order received. For example,
		// packetsIntercepted is the first argument both here and in the call to super.
		super(packetsIntercepted, icmpUnreachSent, datagramsSent, datagramsReceived, forwardSendError,
				forwardRecvErrorRecoverable, forwardRecvError, bytesSentForward,
				bytesReceivedForward, unreachableNetwork, unreachableHost, unreachableProtocol,
				unreachablePort);
	}

    /** Gson adapter for {@link SafeBrowsingNetworkStatistics.UdpStats}; the Long adapter is looked up lazily. */
    public static final class GsonTypeAdapter extends TypeAdapter<SafeBrowsingNetworkStatistics.UdpStats> {
        /**
         * Stays null until the first write or read needs it, and then holds the adapter that Gson
         * returned. Volatile, so once one thread stores it, other threads using this instance see
         * it.
         */
        public volatile TypeAdapter<Long> longAdapter;
        /**
         * Used only to look up the Long adapter. Constructing this adapter does not touch it.
         */
        public final Gson gson;

        /**
         * Does no lookup, so creating the adapter does no Gson work.
         */
        public GsonTypeAdapter(Gson gson) {
            this.gson = gson;
        }

	@Override
            public void write(JsonWriter out, SafeBrowsingNetworkStatistics.UdpStats anObject) throws IOException {
                // A null stats object becomes a JSON null. Only a non-null object produces the
                // thirteen keys below.
                if (anObject == null) {
                    out.nullValue();
                    return;
                }
                // Each field step copies longAdapter into this local, so that the null check and
                // the write use one value even if another thread stores the field at the same
                // moment.
                TypeAdapter<Long> typeAdapter;
                out.beginObject();
                // Keys come out in a fixed order, starting with packets_intercepted. Every key is
                // always written, zeros included, so the output always has thirteen keys.
                out.name("packets_intercepted");
                typeAdapter = longAdapter;
                // Within one write call, only this first check can ever find the field null. After
                // this store, the remaining twelve checks see the cached adapter.
                if (typeAdapter == null) {
                    typeAdapter = gson.getAdapter(Long.class);
                    longAdapter = typeAdapter;
                }
                typeAdapter.write(out, anObject.getPacketsIntercepted());
                // Written as its own key, separate from the packet and datagram counts.
                out.name("icmp_unreach_sent");
                typeAdapter = longAdapter;
                if (typeAdapter == null) {
                    typeAdapter = gson.getAdapter(Long.class);
                    longAdapter = typeAdapter;
                }
                typeAdapter.write(out, anObject.getIcmpUnreachSent());
                // datagrams_sent and datagrams_received are separate keys, written in that order.
                out.name("datagrams_sent");
                typeAdapter = longAdapter;
                if (typeAdapter == null) {
                    typeAdapter = gson.getAdapter(Long.class);
                    longAdapter = typeAdapter;
                }
                typeAdapter.write(out, anObject.getDatagramsSent());
                out.name("datagrams_received");
                typeAdapter = longAdapter;
                if (typeAdapter == null) {
                    typeAdapter = gson.getAdapter(Long.class);
                    longAdapter = typeAdapter;
                }
                typeAdapter.write(out, anObject.getDatagramsReceived());
                // The forward error counters are written send error first, then the recoverable
                // receive error, then the plain receive error, in the same order as the
                // constructor parameters.
                out.name("forward_send_error");
                typeAdapter = longAdapter;
                if (typeAdapter == null) {
                    typeAdapter = gson.getAdapter(Long.class);
                    longAdapter = typeAdapter;
                }
                typeAdapter.write(out, anObject.getForwardSendError());
                out.name("forward_recv_error_recoverable");
                typeAdapter = longAdapter;
                if (typeAdapter == null) {
                    typeAdapter = gson.getAdapter(Long.class);
                    longAdapter = typeAdapter;
                }
                typeAdapter.write(out, anObject.getForwardRecvErrorRecoverable());
                // forward_recv_error is a different key from forward_recv_error_recoverable. Both
                // are always present in the output.
                out.name("forward_recv_error");
                typeAdapter = longAdapter;
                if (typeAdapter == null) {
                    typeAdapter = gson.getAdapter(Long.class);
                    longAdapter = typeAdapter;
                }
                typeAdapter.write(out, anObject.getForwardRecvError());
                // Byte totals pass through the Long adapter like the other counters, so values up
                // to Long.MAX_VALUE are written as plain JSON numbers.
                out.name("bytes_sent_forward");
                typeAdapter = longAdapter;
                if (typeAdapter == null) {
                    typeAdapter = gson.getAdapter(Long.class);
                    longAdapter = typeAdapter;
                }
                typeAdapter.write(out, anObject.getBytesSentForward());
                out.name("bytes_received_forward");
                typeAdapter = longAdapter;
                if (typeAdapter == null) {
                    typeAdapter = gson.getAdapter(Long.class);
                    longAdapter = typeAdapter;
                }
                typeAdapter.write(out, anObject.getBytesReceivedForward());
                // The four unreachable counters are written as network, host, protocol and port,
                // matching the last four constructor parameters.
                out.name("unreachable_network");
                typeAdapter = longAdapter;
                if (typeAdapter == null) {
                    typeAdapter = gson.getAdapter(Long.class);
                    longAdapter = typeAdapter;
                }
                typeAdapter.write(out, anObject.getUnreachableNetwork());
                out.name("unreachable_host");
                typeAdapter = longAdapter;
                if (typeAdapter == null) {
                    typeAdapter = gson.getAdapter(Long.class);
                    longAdapter = typeAdapter;
                }
                typeAdapter.write(out, anObject.getUnreachableHost());
                out.name("unreachable_protocol");
                typeAdapter = longAdapter;
                if (typeAdapter == null) {
                    typeAdapter = gson.getAdapter(Long.class);
                    longAdapter = typeAdapter;
                }
                typeAdapter.write(out, anObject.getUnreachableProtocol());
                // unreachable_port is the last key. For example, an object whose counts are all
                // zero except a port count of 3 ends with "unreachable_port":3.
                out.name("unreachable_port");
                typeAdapter = longAdapter;
                if (typeAdapter == null) {
                    typeAdapter = gson.getAdapter(Long.class);
                    longAdapter = typeAdapter;
                }
                typeAdapter.write(out, anObject.getUnreachablePort());
                // Closes the object once all thirteen keys are written. No key here depends on the
                // value of another.
                out.endObject();
            }
            @Override
            public SafeBrowsingNetworkStatistics.UdpStats read(JsonReader in) throws IOException {
                // A JSON null token is consumed and yields null, matching how write encodes a null
                // object.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                // Input that is neither null nor an object makes beginObject throw, so read only
                // ever returns null or a fully built object.
                in.beginObject();
                TypeAdapter<Long> typeAdapter;
                // fields
                long packetsIntercepted = 0L;
                long icmpUnreachSent = 0L;
                long datagramsSent = 0L;
                long datagramsReceived = 0L;
                long forwardSendError = 0L;
                long forwardRecvErrorRecoverable = 0L;
                long forwardRecvError = 0L;
                long bytesSentForward = 0L;
                long bytesReceivedForward = 0L;
                long unreachableNetwork = 0L;
                long unreachableHost = 0L;
                long unreachableProtocol = 0L;
                long unreachablePort = 0L;
                // Keys are taken one at a time in whatever order they appear, so input from a
                // writer that orders keys differently still decodes the same way.
                while (in.hasNext()) {
                    String _name = in.nextName();
                    // A null value is consumed and skipped, and its counter keeps its current
                    // value. Skipping it here also keeps a null Long away from the unboxing
                    // assignments that follow.
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        continue;
                    }
                    // The adapter is fetched lazily on every branch, because the first key that is
                    // read may be any one of the thirteen.
                    if ("packets_intercepted".equals(_name)) {
                        typeAdapter = longAdapter;
                        if (typeAdapter == null) {
                            typeAdapter = gson.getAdapter(Long.class);
                            longAdapter = typeAdapter;
                        }
                        // A repeated key overwrites the earlier value, so
                        // {"packets_intercepted":2,"packets_intercepted":9} reads as 9.
                        packetsIntercepted = typeAdapter.read(in);
                        continue;
                    } else {
                        if ("icmp_unreach_sent".equals(_name)) {
                            typeAdapter = longAdapter;
                            if (typeAdapter == null) {
                                typeAdapter = gson.getAdapter(Long.class);
                                longAdapter = typeAdapter;
                            }
                            icmpUnreachSent = typeAdapter.read(in);
                            continue;
                        } else {
                            if ("datagrams_sent".equals(_name)) {
                                typeAdapter = longAdapter;
                                if (typeAdapter == null) {
                                    typeAdapter = gson.getAdapter(Long.class);
                                    longAdapter = typeAdapter;
                                }
                                datagramsSent = typeAdapter.read(in);
                                continue;
                            } else {
                                if ("datagrams_received".equals(_name)) {
                                    typeAdapter = longAdapter;
                                    if (typeAdapter == null) {
                                        typeAdapter = gson.getAdapter(Long.class);
                                        longAdapter = typeAdapter;
                                    }
                                    datagramsReceived = typeAdapter.read(in);
                                    continue;
                                } else {
                                    // The three forward error keys are separate counters. Each is
                                    // compared in full, so one never matches another.
                                    if ("forward_send_error".equals(_name)) {
                                        typeAdapter = longAdapter;
                                        if (typeAdapter == null) {
                                            typeAdapter = gson.getAdapter(Long.class);
                                            longAdapter = typeAdapter;
                                        }
                                        forwardSendError = typeAdapter.read(in);
                                        continue;
                                    } else {
                                        if ("forward_recv_error_recoverable".equals(_name)) {
                                            typeAdapter = longAdapter;
                                            if (typeAdapter == null) {
                                                typeAdapter = gson.getAdapter(Long.class);
                                                longAdapter = typeAdapter;
                                            }
                                            forwardRecvErrorRecoverable = typeAdapter.read(in);
                                            continue;
                                        } else {
                                            // The comparison is an exact equals, so
                                            // forward_recv_error_recoverable already matched the
                                            // branch above and never reaches this one.
                                            if ("forward_recv_error".equals(_name)) {
                                                typeAdapter = longAdapter;
                                                if (typeAdapter == null) {
                                                    typeAdapter = gson.getAdapter(Long.class);
                                                    longAdapter = typeAdapter;
                                                }
                                                forwardRecvError = typeAdapter.read(in);
                                                continue;
                                            } else {
                                                // Byte counts go through the same Long adapter. A
                                                // number the adapter cannot parse as a long makes
                                                // read throw rather than return a partial object.
                                                if ("bytes_sent_forward".equals(_name)) {
                                                    typeAdapter = longAdapter;
                                                    if (typeAdapter == null) {
                                                        typeAdapter = gson.getAdapter(Long.class);
                                                        longAdapter = typeAdapter;
                                                    }
                                                    bytesSentForward = typeAdapter.read(in);
                                                    continue;
                                                } else {
                                                    if ("bytes_received_forward".equals(_name)) {
                                                        typeAdapter = longAdapter;
                                                        if (typeAdapter == null) {
                                                            typeAdapter = gson.getAdapter(Long.class);
                                                            longAdapter = typeAdapter;
                                                        }
                                                        bytesReceivedForward = typeAdapter.read(in);
                                                        continue;
                                                    } else {
                                                        // The unreachable counters are tested in the order
                                                        // network, host, protocol, port. Since each key
                                                        // matches at most one branch, that order does not
                                                        // change the result.
                                                        if ("unreachable_network".equals(_name)) {
                                                            typeAdapter = longAdapter;
                                                            if (typeAdapter == null) {
                                                                typeAdapter = gson.getAdapter(Long.class);
                                                                longAdapter = typeAdapter;
                                                            }
                                                            unreachableNetwork = typeAdapter.read(in);
                                                            continue;
                                                        } else {
                                                            if ("unreachable_host".equals(_name)) {
                                                                typeAdapter = longAdapter;
                                                                if (typeAdapter == null) {
                                                                    typeAdapter = gson.getAdapter(Long.class);
                                                                    longAdapter = typeAdapter;
                                                                }
                                                                unreachableHost = typeAdapter.read(in);
                                                                continue;
                                                            } else {
                                                                if ("unreachable_protocol".equals(_name)) {
                                                                    typeAdapter = longAdapter;
                                                                    if (typeAdapter == null) {
                                                                        typeAdapter = gson.getAdapter(Long.class);
                                                                        longAdapter = typeAdapter;
                                                                    }
                                                                    unreachableProtocol = typeAdapter.read(in);
                                                                    continue;
                                                                } else {
                                                                    // unreachable_port is the last recognized key.
                                                                    // Anything else falls through to the skip below.
                                                                    if ("unreachable_port".equals(_name)) {
                                                                        typeAdapter = longAdapter;
                                                                        if (typeAdapter == null) {
                                                                            typeAdapter = gson.getAdapter(Long.class);
                                                                            longAdapter = typeAdapter;
                                                                        }
                                                                        unreachablePort = typeAdapter.read(in);
                                                                        continue;
                                                                    } else {
                                                                        // The whole value of an unrecognized key is
                                                                        // consumed, including nested arrays or objects, so
                                                                        // the keys after it still line up.
                                                                        in.skipValue();
                                                                        continue;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The object is closed only after every key has been consumed. A truncated
                // document throws here or in the loop instead of returning counts.
                in.endObject();
                // The arguments follow the constructor's parameter order exactly. For example,
                // {"icmp_unreach_sent":4,"unreachable_host":1} builds 0, 4, then eight zeros, then
                // 1 and two final zeros.
                return new UdpStatsValue2((packetsIntercepted),(icmpUnreachSent),(datagramsSent),(datagramsReceived),
                                          (forwardSendError),(forwardRecvErrorRecoverable),(forwardRecvError),(bytesSentForward),
                                          (bytesReceivedForward),(unreachableNetwork),(unreachableHost),(unreachableProtocol),
                                          (unreachablePort));
            }

        /**
         * Names the handled type in this adapter's string form, without listing any counter
         * values.
         */
        @Override
        public String toString() {
            return "TypeAdapter(SafeBrowsingNetworkStatistics.UdpStats)";
        }
    }
}
