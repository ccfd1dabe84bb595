package com.peltara.newsroom.telemetry.reporter.libraries;

/**
 * The telemetry hasher of the loaded-libraries manifest, with its de-duplication refiner.
 */
public class LoadedLibraryManifestHasher {
    public final LoadedLibraryManifestDedupRefiner refiner;

    public LoadedLibraryManifestHasher(LoadedLibraryManifestDedupRefiner refiner) {
        this.refiner = refiner;
    }
}
