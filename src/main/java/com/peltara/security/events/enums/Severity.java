package com.peltara.security.events.enums;

import com.squareup.wire.ProtoEnum;

/**
 * Severity bucket of an assessment.
 */
public enum Severity implements ProtoEnum {
    NONE_SEVERITY(0),
    MODERATE_SEVERITY(1),
    HIGH_SEVERITY(2);

    public final int value;

    private Severity(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
