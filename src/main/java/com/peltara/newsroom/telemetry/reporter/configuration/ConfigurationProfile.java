package com.peltara.newsroom.telemetry.reporter.configuration;

import com.peltara.bluffdale.messages.security.ConfigurationProperty;

/**
 * A device configuration property and its value.
 */
public class ConfigurationProfile {
    public final ConfigurationProperty property;

    public ConfigurationProfile(ConfigurationProperty property) {
        this.property = property;
    }

    public String getName() {
        return property.name;
    }

    public String getValue() {
        return property.value;
    }

    public static ConfigurationProperty rebuildConfigurationProperty(ConfigurationProfile profile) {
        return profile.property;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ConfigurationProfile && property.equals(((ConfigurationProfile) obj).property);
    }

    @Override
    public int hashCode() {
        return property.hashCode();
    }
}
