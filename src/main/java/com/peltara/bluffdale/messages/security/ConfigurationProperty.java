package com.peltara.bluffdale.messages.security;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.STRING;

/**
 * A system property: name and value.
 */
public final class ConfigurationProperty extends Message {

    public static final String DEFAULT_NAME = "";
    public static final String DEFAULT_VALUE = "";

    @ProtoField(tag = 1, type = STRING)
    public final String name;

    @ProtoField(tag = 2, type = STRING)
    public final String value;

    public ConfigurationProperty(Builder builder) {
        this(builder.name, builder.value);
        setBuilder(builder);
    }

    public ConfigurationProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof ConfigurationProperty)) return false;
        ConfigurationProperty o = (ConfigurationProperty) other;
        return equals(name, o.name)
                && equals(value, o.value);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = name != null ? name.hashCode() : 0;
            result = result * 37 + (value != null ? value.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<ConfigurationProperty> {

        public String name;
        public String value;

        public Builder() {
        }

        public Builder(ConfigurationProperty message) {
            super(message);
            if (message == null) return;
            this.name = message.name;
            this.value = message.value;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        @Override
        public ConfigurationProperty build() {
            return new ConfigurationProperty(this);
        }
    }
}
