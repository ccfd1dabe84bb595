package com.peltara.security.events.enums;

import com.squareup.wire.ProtoEnum;

/**
 * Kind of scan that made a detection.
 */
public enum DetectionSource implements ProtoEnum {
    APP_SCAN_DETECTION(1),
    FILE_SCAN_DETECTION(2);

    public final int value;

    private DetectionSource(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
