package com.peltara.bluffdale.messages.security;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import okio.ByteString;

import static com.squareup.wire.Message.Datatype.BYTES;

/**
 * One certificate of the chain a probed host presented.
 */
public final class HostCertificate extends Message {

    public static final ByteString DEFAULT_SPKI_HASH = ByteString.EMPTY;
    public static final ByteString DEFAULT_ENCODED_CERTIFICATE = ByteString.EMPTY;

    @ProtoField(tag = 1, type = BYTES)
    public final ByteString spki_hash;

    @ProtoField(tag = 2, type = BYTES)
    public final ByteString encoded_certificate;

    public HostCertificate(Builder builder) {
        this(builder.spki_hash, builder.encoded_certificate);
        setBuilder(builder);
    }

    public HostCertificate(ByteString spki_hash, ByteString encoded_certificate) {
        this.spki_hash = spki_hash;
        this.encoded_certificate = encoded_certificate;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof HostCertificate)) return false;
        HostCertificate o = (HostCertificate) other;
        return equals(spki_hash, o.spki_hash)
                && equals(encoded_certificate, o.encoded_certificate);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = spki_hash != null ? spki_hash.hashCode() : 0;
            result = result * 37 + (encoded_certificate != null ? encoded_certificate.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<HostCertificate> {

        public ByteString spki_hash;
        public ByteString encoded_certificate;

        public Builder() {
        }

        public Builder(HostCertificate message) {
            super(message);
            if (message == null) return;
            this.spki_hash = message.spki_hash;
            this.encoded_certificate = message.encoded_certificate;
        }

        public Builder spki_hash(ByteString spki_hash) {
            this.spki_hash = spki_hash;
            return this;
        }

        public Builder encoded_certificate(ByteString encoded_certificate) {
            this.encoded_certificate = encoded_certificate;
            return this;
        }

        @Override
        public HostCertificate build() {
            return new HostCertificate(this);
        }
    }
}
