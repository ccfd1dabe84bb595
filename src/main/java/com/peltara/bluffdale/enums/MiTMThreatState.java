package com.peltara.bluffdale.enums;

import com.squareup.wire.ProtoEnum;

/**
 * State of a man-in-the-middle threat in a NetworkConnectionState.
 */
public enum MiTMThreatState implements ProtoEnum {
    ACTIVE(1),
    CLEARED(2);

    public final int value;

    private MiTMThreatState(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
