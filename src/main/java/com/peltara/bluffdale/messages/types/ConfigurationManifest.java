package com.peltara.bluffdale.messages.types;

import com.squareup.wire.Message;

/**
 * Telemetry manifest of system properties. Only its type is used, as the key of its manifest hasher.
 */
public final class ConfigurationManifest extends Message {

    public ConfigurationManifest(Builder builder) {
        setBuilder(builder);
    }

    public ConfigurationManifest() {
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        return other instanceof ConfigurationManifest;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    public static final class Builder extends Message.Builder<ConfigurationManifest> {

        public Builder() {
        }

        public Builder(ConfigurationManifest message) {
            super(message);
        }

        @Override
        public ConfigurationManifest build() {
            return new ConfigurationManifest(this);
        }
    }
}
