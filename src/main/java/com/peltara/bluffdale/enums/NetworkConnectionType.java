package com.peltara.bluffdale.enums;

import com.squareup.wire.ProtoEnum;

/**
 * Kind of link a NetworkContext describes.
 */
public enum NetworkConnectionType implements ProtoEnum {
    NETWORK_CONNECTION_TYPE_MOBILE_CARRIER(1),
    NETWORK_CONNECTION_TYPE_WIFI(2);

    public final int value;

    private NetworkConnectionType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
