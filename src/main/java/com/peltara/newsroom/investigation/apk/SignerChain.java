package com.peltara.newsroom.investigation.apk;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A signing certificate chain, leaf first, by certificate digests.
 */
public class SignerChain {
    public final SignerCertificate[] certificates;

    public SignerChain(List<SignerCertificate> certificates) {
        this.certificates = certificates.toArray(new SignerCertificate[0]);
    }

    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /** SHA-1 of a certificate's public key and of its signature. */
    public static class SignerCertificate {
        public final byte[] publicKeySha1;
        public final byte[] signatureSha1;

        public SignerCertificate(byte[] publicKeySha1, byte[] signatureSha1) {
            this.publicKeySha1 = publicKeySha1;
            this.signatureSha1 = signatureSha1;
        }

        @Override
        public boolean equals(Object obj) {
            return EqualsBuilder.reflectionEquals(this, obj);
        }

        @Override
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }
    }
}
