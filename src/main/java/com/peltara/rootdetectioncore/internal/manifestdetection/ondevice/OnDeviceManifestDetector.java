/*
 * Checks manifests published by the manifest sender against static hash tables and hands the
 * matches to ManifestStore. start registers one listener, guarded by started, and calls startAll
 * on every call; each publish callback submits a task to a single-thread executor, so matching
 * runs off the caller's thread and in submission order. stop queues a store reset on the same
 * executor before stopping the sender, so the reset runs after tasks already queued. Each task
 * turns identifying fields into SHA-256 keys, looks them up in a ManifestHashes table and groups
 * matches by the Long value found.
 */
package com.peltara.rootdetectioncore.internal.manifestdetection.ondevice;

import android.content.Context;

import com.peltara.androidcommons.util.NamedThreadFactory;
import com.peltara.bluffdale.messages.security.ConfigurationProperty;
import com.peltara.bluffdale.messages.security.File;
import com.peltara.bluffdale.messages.security.Library;
import com.peltara.commonplatform.Components;
import com.peltara.javacommons.util.HashUtils;
import com.peltara.manifestsender.ManifestSender;
import com.peltara.manifestsender.ManifestSenderComponent;
import com.peltara.manifestsender.ManifestSenderListener;
import com.peltara.newsroom.telemetry.reporter.configuration.ConfigurationProfile;
import com.peltara.newsroom.telemetry.reporter.filesystem.FileProfile;
import com.peltara.newsroom.telemetry.reporter.libraries.LoadedLibraryProfile;
import com.peltara.rootdetectioncore.internal.ManifestHashes;
import com.peltara.rootdetectioncore.internal.DetectionScanner;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okio.ByteString;

public final class OnDeviceManifestDetector implements DetectionScanner {

    public final ExecutorService executor;
    public final ManifestStore manifestStore;
    public final ManifestSender manifestSender;
    /**
     * Set after the first start so the listener is registered only once; stop does not clear it,
     * so a later start reuses that listener.
     */
    public boolean started = false;

    public OnDeviceManifestDetector(Context context) {
        // A single thread means manifest tasks and resets never run at the same time and run in
        // the order submitted.
        this(Executors.newSingleThreadExecutor(new NamedThreadFactory("a")),
                new ManifestStore(context),
                Components.from(ManifestSenderComponent.class).manifestSender());
    }

    public OnDeviceManifestDetector(ExecutorService executor,
                                    ManifestStore manifestStore,
                                    ManifestSender manifestSender) {
        LoggerFactory.getLogger(OnDeviceManifestDetector.class);
        this.executor = executor;
        this.manifestStore = manifestStore;
        this.manifestSender = manifestSender;
    }

    @Override
    public final void start() {
        if (!started) {
            manifestSender.registerListener(
                new ManifestSenderListener() {
                    @Override
                    public void configManifestPublish(Collection<ConfigurationProfile> configManifest) {
                        // Each callback only queues work, so the sender's thread returns at once.
                        executor.submit(new ConfigManifestTask(manifestStore, configManifest, new ManifestHashes()));
                    }

                    @Override
                    public void filesystemManifestPublish(Collection<FileProfile> filesystemProfile) {
                        executor.submit((new FileManifestTask(manifestStore, filesystemProfile, new ManifestHashes())));
                    }

                    @Override
                    public void librariesManifestPublish(Collection<LoadedLibraryProfile> librariesManifest) {
                        executor.submit(new LibraryManifestTask(manifestStore, librariesManifest, new ManifestHashes()));
                    }

                    // The three sent callbacks take no action.
                    @Override
                    public void configManifestSent() {

                    }

                    @Override
                    public void filesystemManifestSent() {

                    }

                    @Override
                    public void librariesManifestSent() {

                    }
                }
            );
            started = true;
        }
        // Called on every start, including ones that skip registration.
        manifestSender.startAll();
    }

    @Override
    public final void stop() {
        // The cast picks the Runnable overload of submit; the reset waits behind any match tasks
        // already queued.
        executor.submit((Runnable) manifestStore::reset);
        manifestSender.stop();
    }

    /**
     * Keys each library by the SHA-256 of its path, looks the key up in libraryHashes and groups
     * matching libraries under the Long found. The map is passed to handleLibraryMatches even when
     * nothing matched.
     */
    public static final class LibraryManifestTask implements Runnable {
        public final Collection<LoadedLibraryProfile> profiles;
        public final HashMap<Long, MatchGroup2<Library>> groups = new HashMap<>();
        public final ManifestHashes hashes;
        public final ManifestStore store;

        public LibraryManifestTask(ManifestStore store, Collection<LoadedLibraryProfile> profiles, ManifestHashes hashes) {
            this.store = store;
            this.profiles = profiles;
            this.hashes = hashes;
        }

        @Override
        public final void run() {
            for (LoadedLibraryProfile profile: profiles) {
                String pk = HashUtils.SHA256OfString(profile.getPath());
                // The containsKey check turns a missing key into null, so only listed paths create
                // or extend a group.
                Long yar = ManifestHashes.libraryHashes.containsKey(pk)
                        ? (Long) ManifestHashes.libraryHashes.get(pk) : null;
                // Rebuilt for every profile, including those that end up not matching.
                Library library = LoadedLibraryProfile.rebuiltLibrary(profile);
                if (yar != null) {
                    MatchGroup2<Library> mg = groups.get(yar);
                    if (mg == null) {
                        mg = new MatchGroup2<>();
                        groups.put(yar, mg);
                    }
                    mg.keys.add(pk);
                    mg.items.add(library);
                }
            }
            store.handleLibraryMatches(groups);
        }
    }

    /**
     * Tries three lookups per file: the path key in filePathHashes, the same path key in
     * fileSha256Hashes, and a combined path-and-digest key in filePathSha256Hashes. One file can
     * land in several groups; within a group the sets keep each key and file once.
     */
    public static final class FileManifestTask implements Runnable {
        public final Collection<FileProfile> profiles;
        public final HashMap<Long, MatchGroup2<File>> groups = new HashMap<>();
        public final ManifestHashes hashes;
        public final ManifestStore store;

        public FileManifestTask(ManifestStore store, Collection<FileProfile> profiles, ManifestHashes hashes) {
            this.store = store;
            this.profiles = profiles;
            this.hashes = hashes;
        }

        @Override
        public final void run() {
            for (FileProfile profile : profiles) {
                String pk = HashUtils.SHA256OfString(profile.getPath());
                byte[] h = profile.getSha256();
                String hh;
                // A file without a digest is hashed as the empty string, so the combined key can
                // still be built.
                if (h == null) {
                    hh = "";
                } else {
                    // ByteString prints as a bracketed hex label; dropping the first five
                    // characters and the last keeps the hex digits, so "[hex=abcd]" becomes
                    // "abcd".
                    String s = ByteString.of(h).toString();
                    hh = s.substring(5, s.length() - 1);
                }
                // For path key P and hex digest D this gives "P:" followed by the SHA-256 of D.
                String phk = pk + ":" + HashUtils.SHA256OfString(hh);
                File file = FileProfile.rebuildFile(profile);
                Long yar;

                yar = ManifestHashes.filePathHashes.containsKey(pk)
                        ? (Long) ManifestHashes.filePathHashes.get(pk) : null;
                if (yar != null) {
                    MatchGroup2<File> mg = groups.get(yar);
                    if (mg == null) {
                        mg = new MatchGroup2<>();
                        groups.put(yar, mg);
                    }
                    mg.keys.add(pk);
                    mg.items.add(file);
                }

                yar = ManifestHashes.fileSha256Hashes.containsKey(pk)
                        ? (Long) ManifestHashes.fileSha256Hashes.get(pk) : null;
                if (yar != null) {
                    MatchGroup2<File> mg = groups.get(yar);
                    if (mg == null) {
                        mg = new MatchGroup2<>();
                        groups.put(yar, mg);
                    }
                    mg.keys.add(pk);
                    mg.items.add(file);
                }

                yar = ManifestHashes.filePathSha256Hashes.containsKey(phk)
                        ? (Long) ManifestHashes.filePathSha256Hashes.get(phk) : null;
                if (yar != null) {
                    MatchGroup2<File> mg = groups.get(yar);
                    if (mg == null) {
                        mg = new MatchGroup2<>();
                        groups.put(yar, mg);
                    }
                    // The third match records the combined key rather than the path key.
                    mg.keys.add(phk);
                    mg.items.add(file);
                }
            }
            store.handleFileMatches(groups);
        }
    }

    /**
     * Keys each property by the SHA-256 of its name and of its value joined by a colon, so it
     * matches only when both name and value are listed in configHashes.
     */
    public static final class ConfigManifestTask implements Runnable {
        public final Collection<ConfigurationProfile> profiles;
        public final HashMap<Long, MatchGroup2<ConfigurationProperty>> groups = new HashMap<>();
        public final ManifestHashes hashes;
        public final ManifestStore store;

        public ConfigManifestTask(ManifestStore store, Collection<ConfigurationProfile> profiles, ManifestHashes hashes) {
            this.store = store;
            this.profiles = profiles;
            this.hashes = hashes;
        }

        @Override
        public final void run() {
            for (ConfigurationProfile profile : profiles) {
                String pk = HashUtils.SHA256OfString(profile.getName()) + ":" + HashUtils.SHA256OfString(profile.getValue());
                Long yar = ManifestHashes.configHashes.containsKey(pk)
                        ? (Long) ManifestHashes.configHashes.get(pk) : null;
                ConfigurationProperty cp = ConfigurationProfile.rebuildConfigurationProperty(profile);
                if (yar != null) {
                    MatchGroup2<ConfigurationProperty> mg = groups.get(yar);
                    if (mg == null) {
                        mg = new MatchGroup2<>();
                        groups.put(yar, mg);
                    }
                    mg.keys.add(pk);
                    mg.items.add(cp);
                }
            }
            store.handleConfigMatches(groups);
        }
    }

    /**
     * Collects the keys and items that matched one Long value; both are sets, so duplicate keys
     * collapse, and items collapse by their own equals.
     */
    public static final class MatchGroup2<T>
    {
        public final HashSet<String> keys = new HashSet<>();
        public final HashSet<T> items = new HashSet<>();
    }
}
