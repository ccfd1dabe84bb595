package com.peltara.networksecurity.probing;

/**
 * The trust result of the last TLS handshake (an XTrustManager code).
 */
public final class ProbeStatus {
    public volatile int code;

    public ProbeStatus(int code) {
        this.code = code;
    }
}
