package com.peltara.newsroom.telemetry.reporter.filesystem;

import com.peltara.commonplatform.Components;
import com.peltara.manifestsender.ManifestSenderComponent;
import com.peltara.newsroom.reporting.PaperDeliveryListener;

import java.net.URI;
import java.util.Map;

/**
 * Hands the firmware file profiles of a finished run to the manifest sender.
 */
public enum FileProfileDeliveryListener implements PaperDeliveryListener<FileProfile> {
    INSTANCE;

    @Override
    public void onPublish(Map<URI, FileProfile> profiles) {
        Components.from(ManifestSenderComponent.class).manifestSender().sendFilesystem(profiles.values());
    }
}
