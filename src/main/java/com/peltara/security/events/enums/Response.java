package com.peltara.security.events.enums;

import com.squareup.wire.ProtoEnum;

/**
 * Response the policy gives to an assessment.
 */
public enum Response implements ProtoEnum {
    NO_ACTION(0),
    ALERT(1),
    IGNORE(2),
    IGNORED_SCAN(3),
    MONITOR(4),
    QUARANTINE(5),
    REMOVE(6),
    UPDATE(7),
    UNIGNORE(8),
    NO_ASSESSMENT(9);

    public final int value;

    private Response(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
