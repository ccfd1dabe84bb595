package com.peltara.appssecurity.crypto;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Certificates the SDK checks server data against.
 */
public final class CryptoService {
    /**
     * Setting (system property) naming the file, PEM or DER, of the certificate whose key signs
     * discovery answers.
     */
    public static final String DISCOVERY_CERTIFICATE_SETTING = "peltara.discovery.certificate";

    private CryptoService() {
    }

    public static X509Certificate getDiscoveryVerificationCertificate(Context context)
            throws CertificateException, IOException {
        String path = System.getProperty(DISCOVERY_CERTIFICATE_SETTING);
        if (path == null) {
            throw new CertificateException("No discovery certificate configured (" + DISCOVERY_CERTIFICATE_SETTING + ")");
        }
        try (InputStream in = new FileInputStream(path)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
