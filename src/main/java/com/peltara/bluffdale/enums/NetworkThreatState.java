package com.peltara.bluffdale.enums;

import com.squareup.wire.ProtoEnum;

/**
 * State of an ARP or port-scan threat.
 */
public enum NetworkThreatState implements ProtoEnum {
    ACTIVE_THREAT(1),
    CLEARED_THREAT(2);

    public final int value;

    private NetworkThreatState(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
