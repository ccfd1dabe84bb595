package com.peltara.bluffdale.messages.security;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Outcome of probing one endpoint: the certificate chain it presented.
 */
public final class ProbingResult extends Message {

    public static final String DEFAULT_ENDPOINT = "";
    public static final List<HostCertificate> DEFAULT_CERTIFICATE_CHAIN = Collections.emptyList();

    @ProtoField(tag = 1, type = STRING)
    public final String endpoint;

    @ProtoField(label = REPEATED, messageType = HostCertificate.class, tag = 2)
    public final List<HostCertificate> certificate_chain;

    public ProbingResult(Builder builder) {
        this(builder.endpoint, builder.certificate_chain);
        setBuilder(builder);
    }

    public ProbingResult(String endpoint, List<HostCertificate> certificate_chain) {
        this.endpoint = endpoint;
        this.certificate_chain = immutableCopyOf(certificate_chain);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof ProbingResult)) return false;
        ProbingResult o = (ProbingResult) other;
        return equals(endpoint, o.endpoint)
                && equals(certificate_chain, o.certificate_chain);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = endpoint != null ? endpoint.hashCode() : 0;
            result = result * 37 + (certificate_chain != null ? certificate_chain.hashCode() : 1);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<ProbingResult> {

        public String endpoint;
        public List<HostCertificate> certificate_chain;

        public Builder() {
        }

        public Builder(ProbingResult message) {
            super(message);
            if (message == null) return;
            this.endpoint = message.endpoint;
            this.certificate_chain = copyOf(message.certificate_chain);
        }

        public Builder endpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder certificate_chain(List<HostCertificate> certificate_chain) {
            this.certificate_chain = checkForNulls(certificate_chain);
            return this;
        }

        @Override
        public ProbingResult build() {
            return new ProbingResult(this);
        }
    }
}
