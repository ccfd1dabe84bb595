package com.peltara.bluffdale.messages.presence;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import okio.ByteString;

import static com.squareup.wire.Message.Datatype.BYTES;

/**
 * Hashes of one signer certificate.
 */
public final class CertificateIdentifier extends Message {

    public static final ByteString DEFAULT_PUBLIC_KEY_SHA1 = ByteString.EMPTY;
    public static final ByteString DEFAULT_SIGNATURE_SHA1 = ByteString.EMPTY;

    @ProtoField(tag = 1, type = BYTES)
    public final ByteString public_key_sha1;

    @ProtoField(tag = 2, type = BYTES)
    public final ByteString signature_sha1;

    public CertificateIdentifier(Builder builder) {
        this(builder.public_key_sha1, builder.signature_sha1);
        setBuilder(builder);
    }

    public CertificateIdentifier(ByteString public_key_sha1, ByteString signature_sha1) {
        this.public_key_sha1 = public_key_sha1;
        this.signature_sha1 = signature_sha1;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof CertificateIdentifier)) return false;
        CertificateIdentifier o = (CertificateIdentifier) other;
        return equals(public_key_sha1, o.public_key_sha1)
                && equals(signature_sha1, o.signature_sha1);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = public_key_sha1 != null ? public_key_sha1.hashCode() : 0;
            result = result * 37 + (signature_sha1 != null ? signature_sha1.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<CertificateIdentifier> {

        public ByteString public_key_sha1;
        public ByteString signature_sha1;

        public Builder() {
        }

        public Builder(CertificateIdentifier message) {
            super(message);
            if (message == null) return;
            this.public_key_sha1 = message.public_key_sha1;
            this.signature_sha1 = message.signature_sha1;
        }

        public Builder public_key_sha1(ByteString public_key_sha1) {
            this.public_key_sha1 = public_key_sha1;
            return this;
        }

        public Builder signature_sha1(ByteString signature_sha1) {
            this.signature_sha1 = signature_sha1;
            return this;
        }

        @Override
        public CertificateIdentifier build() {
            return new CertificateIdentifier(this);
        }
    }
}
