package com.peltara.networksecurity.probing;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts every server chain so that a probe can read it, and records in the status whether the
 * system trust store would have trusted it.
 */
public final class XTrustManager implements X509TrustManager {
    public static final int TRUSTED = 0;
    public static final int UNTRUSTED = 1;
    public static final int NO_SYSTEM_TRUST_MANAGER = 2;
    public static final int NOT_CHECKED = 4;

    public final X509TrustManager system;
    public final ProbeStatus status;

    public XTrustManager(X509TrustManager system, ProbeStatus status) {
        this.system = system;
        this.status = status;
    }

    public static String describe(int code) {
        switch (code) {
            case TRUSTED:
                return "TRUSTED";
            case UNTRUSTED:
                return "UNTRUSTED";
            case NO_SYSTEM_TRUST_MANAGER:
                return "NO_SYSTEM_TRUST_MANAGER";
            case NOT_CHECKED:
                return "NOT_CHECKED";
            default:
                return "UNKNOWN(" + code + ")";
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificates are not accepted");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        if (system == null) {
            status.code = NO_SYSTEM_TRUST_MANAGER;
            return;
        }
        try {
            system.checkServerTrusted(chain, authType);
            status.code = TRUSTED;
        } catch (CertificateException | RuntimeException e) {
            status.code = UNTRUSTED;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return system != null ? system.getAcceptedIssuers() : new X509Certificate[0];
    }
}
