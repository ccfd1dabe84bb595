package com.peltara.bluffdale.messages.safe_browsing;

import com.squareup.wire.ProtoEnum;

/**
 * Why a URL is reported. Stored by value in the detection database.
 */
public enum URLReportingReason implements ProtoEnum {
    PHISHING(1),
    MALICIOUS(2),
    OBJECTIONABLE_CONTENT(3),
    BLACKLISTED(4);

    public final int value;

    private URLReportingReason(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
