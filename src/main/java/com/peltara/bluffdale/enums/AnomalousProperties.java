package com.peltara.bluffdale.enums;

import com.squareup.wire.ProtoEnum;

/**
 * Network property that a probe found anomalous.
 */
public enum AnomalousProperties implements ProtoEnum {
    HOST_CERTIFICATE(1),
    IP_ENDPOINT(2),
    LINK_PROFILE(3),
    PINNED_CONNECTION(4),
    PROTOCOL_PARAMETERS(5),
    PROXY_PRESENT(6),
    ROOT_OF_TRUST(7),
    VPN_PRESENT(8),
    WIFI_AP_HOST(9),
    WIFI_BSSID(10),
    WIFI_SSID(11);

    public final int value;

    private AnomalousProperties(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
