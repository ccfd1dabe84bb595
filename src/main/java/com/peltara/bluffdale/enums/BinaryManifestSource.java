package com.peltara.bluffdale.enums;

import com.squareup.wire.ProtoEnum;

/**
 * Where the binaries of a BinaryManifest were collected.
 */
public enum BinaryManifestSource implements ProtoEnum {
    BINARY_MANIFEST_SOURCE_UNKNOWN(0);

    public final int value;

    private BinaryManifestSource(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
