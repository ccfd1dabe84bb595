package com.peltara.bluffdale.messages.presence;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Label.REPEATED;

/**
 * One signer chain of a package.
 */
public final class CertificateChain extends Message {

    public static final List<CertificateIdentifier> DEFAULT_CERTIFICATE_IDENTIFIERS = Collections.emptyList();

    @ProtoField(label = REPEATED, messageType = CertificateIdentifier.class, tag = 1)
    public final List<CertificateIdentifier> certificate_identifiers;

    public CertificateChain(Builder builder) {
        this(builder.certificate_identifiers);
        setBuilder(builder);
    }

    public CertificateChain(List<CertificateIdentifier> certificate_identifiers) {
        this.certificate_identifiers = immutableCopyOf(certificate_identifiers);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof CertificateChain)) return false;
        CertificateChain o = (CertificateChain) other;
        return equals(certificate_identifiers, o.certificate_identifiers);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = certificate_identifiers != null ? certificate_identifiers.hashCode() : 1;
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<CertificateChain> {

        public List<CertificateIdentifier> certificate_identifiers;

        public Builder() {
        }

        public Builder(CertificateChain message) {
            super(message);
            if (message == null) return;
            this.certificate_identifiers = copyOf(message.certificate_identifiers);
        }

        public Builder certificate_identifiers(List<CertificateIdentifier> certificate_identifiers) {
            this.certificate_identifiers = checkForNulls(certificate_identifiers);
            return this;
        }

        @Override
        public CertificateChain build() {
            return new CertificateChain(this);
        }
    }
}
