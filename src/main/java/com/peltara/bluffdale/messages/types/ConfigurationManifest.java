package com.peltara.bluffdale.messages.types;

import com.peltara.bluffdale.messages.security.ConfigurationProperty;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Telemetry manifest of device configuration properties; its type is also the key of its manifest hasher.
 */
public final class ConfigurationManifest extends Message {
    public static final List<ConfigurationProperty> DEFAULT_PROPERTIES = Collections.emptyList();

    @ProtoField(label = REPEATED, messageType = ConfigurationProperty.class, tag = 1)
    public final List<ConfigurationProperty> properties;

    public ConfigurationManifest(Builder builder) {
        this(builder.properties);
        setBuilder(builder);
    }

    public ConfigurationManifest(List<ConfigurationProperty> properties) {
        this.properties = immutableCopyOf(properties);
    }

    public ConfigurationManifest() {
        this(DEFAULT_PROPERTIES);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        return other instanceof ConfigurationManifest && equals(properties, ((ConfigurationManifest) other).properties);
    }

    @Override
    public int hashCode() {
        return properties != null ? properties.hashCode() : 1;
    }

    public static final class Builder extends Message.Builder<ConfigurationManifest> {
        public List<ConfigurationProperty> properties;

        public Builder() {
        }

        public Builder(ConfigurationManifest message) {
            super(message);
            if (message != null) {
                this.properties = copyOf(message.properties);
            }
        }

        public Builder properties(List<ConfigurationProperty> properties) {
            this.properties = checkForNulls(properties);
            return this;
        }

        @Override
        public ConfigurationManifest build() {
            return new ConfigurationManifest(this);
        }
    }
}
