package com.peltara.security.events.enums;

import com.squareup.wire.ProtoEnum;

/**
 * Action the user took on a warning.
 */
public enum UserAction implements ProtoEnum {
    IGNORE_URL(1);

    public final int value;

    private UserAction(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
