/*
 * Immutable Wire protobuf message pairing two required strings, version at tag 1 and cipher_suite
 * at tag 2. Builder.build enforces both fields before constructing the message through the builder
 * constructor, which forwards to the two-String constructor and then calls setBuilder. The
 * two-String constructor performs no such check. Equality compares both strings, and the hash
 * combines them and is cached in the inherited hashCode field.
 */
package com.peltara.bluffdale.messages.security;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REQUIRED;

public final class TLSProtocolParameters extends Message {

    /**
     * These defaults are not applied by any constructor or setter here, so missing values stay
     * null.
     */
    public static final String DEFAULT_VERSION = "";
    public static final String DEFAULT_CIPHER_SUITE = "";

    /**
     * Type:  STRING
     * Label: REQUIRED
     */
    @ProtoField(label = REQUIRED, tag = 1, type = STRING)
    public final String version;

    /**
     * Type:  STRING
     * Label: REQUIRED
     */
    @ProtoField(label = REQUIRED, tag = 2, type = STRING)
    public final String cipher_suite;

    public TLSProtocolParameters(TLSProtocolParameters.Builder builder) {
        this(builder.version, builder.cipher_suite);
        setBuilder(builder);
    }

    public TLSProtocolParameters(String version, String cipher_suite) {
        this.version = version;
        this.cipher_suite = cipher_suite;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof TLSProtocolParameters)) return false;
        TLSProtocolParameters o = (TLSProtocolParameters) other;
        // Both fields must match; equals(Object, Object) from Message tolerates nulls on either
        // side.
        return equals(version, o.version)
                && equals(cipher_suite, o.cipher_suite);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            // Computes version.hashCode() * 37 + cipher_suite.hashCode(), with 0 standing in for a
            // null field. When both are null the total is 0, which is treated as "uncached" and
            // recomputed every time.
            result = version != null ? version.hashCode() : 0;
            result = result * 37 + (cipher_suite != null ? cipher_suite.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<TLSProtocolParameters> {

        public String version;
        public String cipher_suite;

        public Builder() {
        }

        public Builder(TLSProtocolParameters message) {
            super(message);
            // A null message leaves version and cipher_suite null, so build() on such a builder
            // fails until both are set.
            if (message == null) return;
            this.version = message.version;
            this.cipher_suite = message.cipher_suite;
        }

        /**
         * Type:  STRING
         * Label: REQUIRED
         */
        public TLSProtocolParameters.Builder version(String version) {
            this.version = version;
            return this;
        }

        /**
         * Type:  STRING
         * Label: REQUIRED
         */
        public TLSProtocolParameters.Builder cipher_suite(String cipher_suite) {
            this.cipher_suite = cipher_suite;
            return this;
        }

        @Override
        public TLSProtocolParameters build() {
            // Throws if either version or cipher_suite is null, so messages from this path always
            // carry both tags.
            checkRequiredFields();
            return new TLSProtocolParameters(this);
        }
    }

}
