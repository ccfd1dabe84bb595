package com.peltara.bluffdale.enums;

import com.squareup.wire.ProtoEnum;

/**
 * State of a device setting.
 */
public enum SettingState implements ProtoEnum {
    STATE_UNKNOWN(0),
    STATE_ENABLED(1),
    STATE_DISABLED(2);

    public final int value;

    private SettingState(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
