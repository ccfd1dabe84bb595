package com.peltara.micropush;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** Certificate helpers. */
public class CertificateUtils {
    /** The X.509 certificate encoded (DER or PEM) in the bytes. */
    public X509Certificate getCertificateFromByteArray(byte[] bytes) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(bytes));
    }
}
