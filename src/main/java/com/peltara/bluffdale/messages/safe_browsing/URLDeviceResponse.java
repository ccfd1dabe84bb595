package com.peltara.bluffdale.messages.safe_browsing;

import com.squareup.wire.ProtoEnum;

/**
 * What the device did with a categorised URL. Stored by value in the detection database.
 */
public enum URLDeviceResponse implements ProtoEnum {
    NONE(0),
    BLOCKED(1),
    REDIRECTED_USER_MAY_PROCEED(2);

    public final int value;

    private URLDeviceResponse(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
