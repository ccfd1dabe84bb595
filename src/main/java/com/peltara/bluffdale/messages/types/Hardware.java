package com.peltara.bluffdale.messages.types;

import com.squareup.wire.Message;

/**
 * Telemetry manifest of the device hardware. Only its type is used, as the key of its manifest hasher.
 */
public final class Hardware extends Message {

    public Hardware(Builder builder) {
        setBuilder(builder);
    }

    public Hardware() {
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        return other instanceof Hardware;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    public static final class Builder extends Message.Builder<Hardware> {

        public Builder() {
        }

        public Builder(Hardware message) {
            super(message);
        }

        @Override
        public Hardware build() {
            return new Hardware(this);
        }
    }
}
