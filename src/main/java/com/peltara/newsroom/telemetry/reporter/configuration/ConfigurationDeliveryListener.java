package com.peltara.newsroom.telemetry.reporter.configuration;

import com.peltara.commonplatform.Components;
import com.peltara.manifestsender.ManifestSenderComponent;
import com.peltara.newsroom.reporting.PaperDeliveryListener;

import java.net.URI;
import java.util.Map;

/**
 * Hands the configuration profiles of a finished run to the manifest sender.
 */
public enum ConfigurationDeliveryListener implements PaperDeliveryListener<ConfigurationProfile> {
    INSTANCE;

    @Override
    public void onPublish(Map<URI, ConfigurationProfile> profiles) {
        Components.from(ManifestSenderComponent.class).manifestSender().sendConfiguration(profiles.values());
    }
}
