package com.peltara.networksecurity.probing;

/**
 * The status that TLS probes and the trust manager of their connections share.
 */
public final class ProbeDefaults {
    public static final ProbeStatus STATUS = new ProbeStatus(XTrustManager.NOT_CHECKED);

    public static ProbeStatus defaultStatus() {
        return STATUS;
    }
}
