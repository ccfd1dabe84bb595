package com.peltara.bluffdale.enums;

import com.squareup.wire.ProtoEnum;

/**
 * What started a network security probe.
 */
public enum ProbingTrigger implements ProtoEnum {
    PROBING_TRIGGER_UNKNOWN(0),
    PERIODIC_CHECK(1),
    NETWORK_CHANGED(2),
    DEVICE_CONFIG_UPDATE(3);

    public final int value;

    private ProbingTrigger(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
