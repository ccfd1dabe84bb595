package com.peltara.networksecurity.probing;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * A certificate of a probed chain with its BouncyCastle holder and base64 SHA-256 SPKI hash
 * (both null when it is no X.509 certificate or cannot be encoded).
 */
public final class CertEntry {
    public final Certificate certificate;
    public final JcaX509CertificateHolder holder;
    public final String hash;

    public CertEntry(Certificate certificate, CertUtils certUtils) {
        this.certificate = certificate;
        JcaX509CertificateHolder h = null;
        if (certificate instanceof X509Certificate) {
            try {
                h = CertUtils.toHolder((X509Certificate) certificate);
            } catch (CertificateEncodingException e) {
                CertUtils.log.warn("Unable to encode certificate", e);
            }
        }
        this.holder = h;
        this.hash = h != null ? CertUtils.spkiHash(h) : null;
    }

    @Override
    public String toString() {
        return "CertEntry{subject=" + (holder != null ? holder.getSubject() : null) + ", spki=" + hash + "}\n";
    }
}
