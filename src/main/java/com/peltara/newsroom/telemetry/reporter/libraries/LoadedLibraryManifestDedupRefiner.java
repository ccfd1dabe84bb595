package com.peltara.newsroom.telemetry.reporter.libraries;

/**
 * Refines the loaded-libraries manifest before it is hashed for de-duplication.
 */
public class LoadedLibraryManifestDedupRefiner {
}
