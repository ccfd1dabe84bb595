package com.peltara.bluffdale.enums;

import com.squareup.wire.ProtoEnum;

/**
 * Response the client applied to a threat. Stored by name in the network threat database.
 */
public enum Response implements ProtoEnum {
    NO_ACTION(0),
    ALERT(1),
    MONITOR(2),
    REMOVE(3),
    UPDATE(4);

    public final int value;

    private Response(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
