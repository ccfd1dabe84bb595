package com.peltara.newsroom.telemetry.reporter.filesystem;

/**
 * The telemetry hasher of the filesystems manifest, with its de-duplication refiner.
 */
public class FilesystemManifestHasher {
    public final FilesystemManifestDedupRefiner refiner;

    public FilesystemManifestHasher(FilesystemManifestDedupRefiner refiner) {
        this.refiner = refiner;
    }
}
