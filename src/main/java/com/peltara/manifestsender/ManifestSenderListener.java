package com.peltara.manifestsender;

import com.peltara.newsroom.telemetry.reporter.configuration.ConfigurationProfile;
import com.peltara.newsroom.telemetry.reporter.filesystem.FileProfile;
import com.peltara.newsroom.telemetry.reporter.libraries.LoadedLibraryProfile;

import java.util.Collection;

/**
 * Hears each telemetry manifest before it is sent, and that it was sent.
 */
public interface ManifestSenderListener {
    void configManifestPublish(Collection<ConfigurationProfile> configManifest);

    void filesystemManifestPublish(Collection<FileProfile> filesystemProfile);

    void librariesManifestPublish(Collection<LoadedLibraryProfile> librariesManifest);

    void configManifestSent();

    void filesystemManifestSent();

    void librariesManifestSent();
}
