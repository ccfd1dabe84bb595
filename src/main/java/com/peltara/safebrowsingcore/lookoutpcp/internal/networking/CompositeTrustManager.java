/*
 * Validates server certificate chains against a root-CA trust manager first and falls back to a
 * default trust manager. Client checks and accepted issuers use only the default one.
 */
package com.peltara.safebrowsingcore.lookoutpcp.internal.networking;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class CompositeTrustManager implements X509TrustManager {

    public final X509TrustManager defaultTrustManager;

    public final X509TrustManager rootTrustManager;


    public CompositeTrustManager(X509TrustManager default_trustManager, X509TrustManager root_trustManager) {
        this.defaultTrustManager = default_trustManager;
        this.rootTrustManager = root_trustManager;
    }


    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String trustedCert) throws CertificateException {
        // Try the bundled root CA first, then fall back to the default trust store
        try {
            rootTrustManager.checkServerTrusted(chain, trustedCert);
        } catch (CertificateException e) {
            // A chain the root manager rejects is retried here; if this also rejects, its
            // CertificateException reaches the caller.
            defaultTrustManager.checkServerTrusted(chain, trustedCert);
        }
    }


    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // The root manager's issuers are not added to this list.
        return this.defaultTrustManager.getAcceptedIssuers();
    }
}
