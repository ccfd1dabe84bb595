package com.peltara.bluffdale.enums;

import com.squareup.wire.ProtoEnum;

/**
 * Threat class reported in an AnomalousTLSDetectionEvent, one per anomalous property.
 */
public enum ThreatClass implements ProtoEnum {
    ANOMALOUS_HOST_CERTIFICATE(1),
    ANOMALOUS_IP_ENDPOINT(2),
    ANOMALOUS_LINK_PROFILE(3),
    ANOMALOUS_PINNED_CERT(4),
    ANOMALOUS_PROTOCOL_PARAMETERS(5),
    ANOMALOUS_PROXY_PRESENT(6),
    ANOMALOUS_ROOT_OF_TRUST(7),
    ANOMALOUS_VPN_PRESENT(8),
    ANOMALOUS_WIFI_AP_HOST(9),
    ANOMALOUS_WIFI_BSSID(10),
    ANOMALOUS_WIFI_SSID(11);

    public final int value;

    private ThreatClass(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
