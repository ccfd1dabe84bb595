package com.peltara.newsroom.telemetry.reporter.configuration;

import com.peltara.bluffdale.messages.security.ConfigurationProperty;
import com.peltara.newsroom.investigation.IProfileSerializer;
import com.squareup.wire.Wire;

import java.io.IOException;

/**
 * Stores a configuration profile as its ConfigurationProperty message.
 */
public class ConfigurationProfileSerializer implements IProfileSerializer<ConfigurationProfile> {
    @Override
    public byte[] serialize(ConfigurationProfile profile) {
        return profile.property.toByteArray();
    }

    @Override
    public ConfigurationProfile deserialize(byte[] bytes) {
        try {
            return new ConfigurationProfile(new Wire().parseFrom(bytes, ConfigurationProperty.class));
        } catch (IOException | RuntimeException e) {
            throw new SerializationException("Unreadable configuration profile", e);
        }
    }
}
