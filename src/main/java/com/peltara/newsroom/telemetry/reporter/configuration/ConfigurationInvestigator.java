package com.peltara.newsroom.telemetry.reporter.configuration;

import android.os.Build;

import com.peltara.bluffdale.messages.security.ConfigurationProperty;
import com.peltara.newsroom.NewsroomService;
import com.peltara.newsroom.investigation.IInvestigator;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Profiles the build properties of the device; a property whose value is unchanged is not
 * published again.
 */
public class ConfigurationInvestigator implements IInvestigator<ConfigurationProfile> {
    @Override
    public void investigate(HashMap<URI, ConfigurationProfile> profiles, NewsroomService.ProfileCallback callback) {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("ro.build.fingerprint", Build.FINGERPRINT);
        properties.put("ro.build.tags", Build.TAGS);
        properties.put("ro.build.type", Build.TYPE);
        properties.put("ro.build.version.sdk", String.valueOf(Build.VERSION.SDK_INT));
        properties.put("ro.build.version.security_patch", Build.VERSION.SECURITY_PATCH);
        for (Map.Entry<String, String> property : properties.entrySet()) {
            URI uri = URI.create("configuration:" + property.getKey());
            ConfigurationProfile profile = new ConfigurationProfile(
                    new ConfigurationProperty.Builder().name(property.getKey()).value(property.getValue()).build());
            if (!profile.equals(profiles.get(uri))) {
                callback.publish(uri, profile);
            }
        }
        callback.complete("configuration");
    }

    @Override
    public void refresh(HashMap<URI, ConfigurationProfile> profiles, NewsroomService.ProfileCallback callback) {
        investigate(new HashMap<>(), callback);
    }

    @Override
    public void close() {
    }
}
