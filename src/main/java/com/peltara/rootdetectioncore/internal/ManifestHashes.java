package com.peltara.rootdetectioncore.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The hash tables the manifest and quick checks match against, each keyed by a SHA-256 hex digest
 * (a path, or "name:value" digests for configs) and valued by the assessment id of the match.
 * The product's own entries are not in this tree: the tables start empty and hold only hashes.
 */
public final class ManifestHashes {
    public static final Map<String, Long> libraryHashes = new ConcurrentHashMap<>();
    public static final Map<String, Long> filePathHashes = new ConcurrentHashMap<>();
    public static final Map<String, Long> fileSha256Hashes = new ConcurrentHashMap<>();
    public static final Map<String, Long> filePathSha256Hashes = new ConcurrentHashMap<>();
    public static final Map<String, Long> configHashes = new ConcurrentHashMap<>();
    public static final Map<String, Long> FILE_HASHES = new ConcurrentHashMap<>();
    public static final Map<String, Long> CONFIG_HASHES = new ConcurrentHashMap<>();
}
