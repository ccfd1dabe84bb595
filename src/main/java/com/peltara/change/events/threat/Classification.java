package com.peltara.change.events.threat;

import com.squareup.wire.ProtoEnum;

/**
 * Classification of a device threat. getValue is the number the threat service sends.
 */
public enum Classification implements ProtoEnum {
    UNKNOWN(0),
    ROOT_JAILBREAK(1),
    ACCESS_CONTROL_VIOLATION(2),
    PHISHING_CONTENT(3),
    MALICIOUS_CONTENT(4),
    BLACKLISTED_CONTENT(5),
    OFFENSIVE_CONTENT(6),
    ROGUE_WIFI(7),
    ACTIVE_MITM(8),
    GATEWAY_ADDRESS_CHANGE(9),
    PORT_SCAN(10),
    UNENCRYPTED(11),
    UNKNOWN_SOURCES_ENABLED(12),
    DEVELOPER_MODE_ENABLED(13),
    USB_DEBUGGING_ENABLED(14),
    NO_DEVICE_LOCK(15);

    public final int value;

    private Classification(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
