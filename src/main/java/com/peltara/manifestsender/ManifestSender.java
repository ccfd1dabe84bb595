package com.peltara.manifestsender;

import com.peltara.bluffdale.messages.presence.AndroidPackageProfile;
import com.peltara.bluffdale.messages.security.ConfigurationProperty;
import com.peltara.bluffdale.messages.security.File;
import com.peltara.bluffdale.messages.security.Library;
import com.peltara.bluffdale.messages.types.BinaryManifest;
import com.peltara.bluffdale.messages.types.ConfigurationManifest;
import com.peltara.bluffdale.messages.types.FilesystemsManifest;
import com.peltara.bluffdale.messages.types.LoadedLibrariesManifest;
import com.peltara.bluffdale.enums.BinaryManifestSource;
import com.peltara.metronclient.MetronEventSender;
import com.peltara.newsroom.investigation.apk.ApkProfile;
import com.peltara.newsroom.telemetry.reporter.configuration.ConfigurationProfile;
import com.peltara.newsroom.telemetry.reporter.filesystem.FileProfile;
import com.peltara.newsroom.telemetry.reporter.libraries.LoadedLibraryProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends the newsroom's manifests to metron: installed packages, loaded libraries, firmware files
 * and configuration. While started, registered listeners hear each telemetry manifest before it
 * goes and once it has gone.
 */
public class ManifestSender {
    private final MetronEventSender metronEventSender;
    private final List<ManifestSenderListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean started;

    public ManifestSender(MetronEventSender metronEventSender) {
        this.metronEventSender = metronEventSender;
    }

    public void registerListener(ManifestSenderListener listener) {
        listeners.add(listener);
    }

    public void startAll() {
        started = true;
    }

    /** Stops notifying and forgets the listeners. */
    public void stop() {
        started = false;
        listeners.clear();
    }

    private List<ManifestSenderListener> audience() {
        return started ? listeners : new ArrayList<>();
    }

    public void sendPackages(Collection<ApkProfile> profiles) {
        List<AndroidPackageProfile> packages = new ArrayList<>();
        for (ApkProfile profile : profiles) {
            packages.add(profile.toProtobuf());
        }
        metronEventSender.send(new BinaryManifest.Builder().android_package_profiles(packages)
                .source(BinaryManifestSource.BINARY_MANIFEST_SOURCE_UNKNOWN).build());
    }

    public void sendLibraries(Collection<LoadedLibraryProfile> profiles) {
        List<ManifestSenderListener> audience = audience();
        audience.forEach(l -> l.librariesManifestPublish(profiles));
        List<Library> libraries = new ArrayList<>();
        for (LoadedLibraryProfile profile : profiles) {
            libraries.add(LoadedLibraryProfile.rebuiltLibrary(profile));
        }
        metronEventSender.send(new LoadedLibrariesManifest.Builder().libraries(libraries).build());
        audience.forEach(ManifestSenderListener::librariesManifestSent);
    }

    public void sendFilesystem(Collection<FileProfile> profiles) {
        List<ManifestSenderListener> audience = audience();
        audience.forEach(l -> l.filesystemManifestPublish(profiles));
        List<File> files = new ArrayList<>();
        for (FileProfile profile : profiles) {
            files.add(profile.file);
        }
        metronEventSender.send(new FilesystemsManifest.Builder().files(files).build());
        audience.forEach(ManifestSenderListener::filesystemManifestSent);
    }

    public void sendConfiguration(Collection<ConfigurationProfile> profiles) {
        List<ManifestSenderListener> audience = audience();
        audience.forEach(l -> l.configManifestPublish(profiles));
        List<ConfigurationProperty> properties = new ArrayList<>();
        for (ConfigurationProfile profile : profiles) {
            properties.add(ConfigurationProfile.rebuildConfigurationProperty(profile));
        }
        metronEventSender.send(new ConfigurationManifest.Builder().properties(properties).build());
        audience.forEach(ManifestSenderListener::configManifestSent);
    }
}
