package com.peltara.bluffdale.enums;

import com.squareup.wire.ProtoEnum;

/**
 * Kind of firmware anomaly an AnomalousFirmwareEvent reports.
 */
public enum AnomalousFirmwareClassification implements ProtoEnum {
    JAILBREAK(1),
    ACCESS_CONTROL_VIOLATION(2);

    public final int value;

    private AnomalousFirmwareClassification(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
