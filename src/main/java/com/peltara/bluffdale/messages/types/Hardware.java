package com.peltara.bluffdale.messages.types;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Telemetry manifest of the device hardware, sent as the device data; its type also keys its
 * manifest hasher.
 */
public final class Hardware extends Message {

    @ProtoField(tag = 1, type = Message.Datatype.STRING)
    public final String brand;

    @ProtoField(tag = 2, type = Message.Datatype.STRING)
    public final String model;

    @ProtoField(tag = 3, type = Message.Datatype.STRING)
    public final String os_version;

    @ProtoField(tag = 4, type = Message.Datatype.INT32)
    public final Integer api_level;

    public Hardware(Builder builder) {
        this(builder.brand, builder.model, builder.os_version, builder.api_level);
        setBuilder(builder);
    }

    public Hardware(String brand, String model, String os_version, Integer api_level) {
        this.brand = brand;
        this.model = model;
        this.os_version = os_version;
        this.api_level = api_level;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Hardware)) return false;
        Hardware o = (Hardware) other;
        return equals(brand, o.brand) && equals(model, o.model)
                && equals(os_version, o.os_version) && equals(api_level, o.api_level);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = brand != null ? brand.hashCode() : 0;
            result = result * 37 + (model != null ? model.hashCode() : 0);
            result = result * 37 + (os_version != null ? os_version.hashCode() : 0);
            result = result * 37 + (api_level != null ? api_level.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<Hardware> {

        public String brand;
        public String model;
        public String os_version;
        public Integer api_level;

        public Builder() {
        }

        public Builder(Hardware message) {
            super(message);
            if (message == null) return;
            this.brand = message.brand;
            this.model = message.model;
            this.os_version = message.os_version;
            this.api_level = message.api_level;
        }

        public Builder brand(String brand) {
            this.brand = brand;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder os_version(String os_version) {
            this.os_version = os_version;
            return this;
        }

        public Builder api_level(Integer api_level) {
            this.api_level = api_level;
            return this;
        }

        @Override
        public Hardware build() {
            return new Hardware(this);
        }
    }
}
