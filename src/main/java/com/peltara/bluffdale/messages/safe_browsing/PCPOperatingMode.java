package com.peltara.bluffdale.messages.safe_browsing;

import com.squareup.wire.ProtoEnum;

/**
 * How safe browsing resolves URLs.
 */
public enum PCPOperatingMode implements ProtoEnum {
    HYBRID(1);

    public final int value;

    private PCPOperatingMode(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
