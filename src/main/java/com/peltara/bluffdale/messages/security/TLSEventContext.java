package com.peltara.bluffdale.messages.security;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Probing results and network behind an AnomalousTLSDetectionEvent.
 */
public final class TLSEventContext extends Message {

    public static final List<ProbingResult> DEFAULT_PROBING_RESULTS = Collections.emptyList();

    @ProtoField(label = REPEATED, messageType = ProbingResult.class, tag = 1)
    public final List<ProbingResult> probing_results;

    @ProtoField(messageType = NetworkContext.class, tag = 2)
    public final NetworkContext network_context;

    public TLSEventContext(Builder builder) {
        this(builder.probing_results, builder.network_context);
        setBuilder(builder);
    }

    public TLSEventContext(List<ProbingResult> probing_results, NetworkContext network_context) {
        this.probing_results = immutableCopyOf(probing_results);
        this.network_context = network_context;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof TLSEventContext)) return false;
        TLSEventContext o = (TLSEventContext) other;
        return equals(probing_results, o.probing_results)
                && equals(network_context, o.network_context);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = probing_results != null ? probing_results.hashCode() : 1;
            result = result * 37 + (network_context != null ? network_context.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<TLSEventContext> {

        public List<ProbingResult> probing_results;
        public NetworkContext network_context;

        public Builder() {
        }

        public Builder(TLSEventContext message) {
            super(message);
            if (message == null) return;
            this.probing_results = copyOf(message.probing_results);
            this.network_context = message.network_context;
        }

        public Builder probing_results(List<ProbingResult> probing_results) {
            this.probing_results = checkForNulls(probing_results);
            return this;
        }

        public Builder network_context(NetworkContext network_context) {
            this.network_context = network_context;
            return this;
        }

        @Override
        public TLSEventContext build() {
            return new TLSEventContext(this);
        }
    }
}
