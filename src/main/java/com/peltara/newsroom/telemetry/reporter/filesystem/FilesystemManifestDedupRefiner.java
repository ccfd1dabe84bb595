package com.peltara.newsroom.telemetry.reporter.filesystem;

/**
 * Refines the filesystems manifest before it is hashed for de-duplication.
 */
public class FilesystemManifestDedupRefiner {
}
