package com.peltara.bluffdale.enums;

import com.squareup.wire.ProtoEnum;

/**
 * Protocol of the VPN in a VpnConfiguration.
 */
public enum VpnProtocolType implements ProtoEnum {
    VPN_PROTOCOL_UNKNOWN(0);

    public final int value;

    private VpnProtocolType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
