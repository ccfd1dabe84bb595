package com.peltara.newsroom.telemetry.reporter.libraries;

import com.peltara.commonplatform.Components;
import com.peltara.manifestsender.ManifestSenderComponent;
import com.peltara.newsroom.reporting.PaperDeliveryListener;

import java.net.URI;
import java.util.Map;

/**
 * Sends the library profiles of a finished run as the loaded libraries manifest.
 */
public enum LoadedLibraryDeliveryListener implements PaperDeliveryListener<LoadedLibraryProfile> {
    INSTANCE;

    @Override
    public void onPublish(Map<URI, LoadedLibraryProfile> profiles) {
        Components.from(ManifestSenderComponent.class).manifestSender().sendLibraries(profiles.values());
    }
}
