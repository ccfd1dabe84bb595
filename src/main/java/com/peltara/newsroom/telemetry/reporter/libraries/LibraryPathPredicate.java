/*
 * Filters process-snapshot entries down to library files worth scanning. An entry passes only if
 * it has a path, the path starts with the file separator, the path is not in the task's ignored
 * set, and the task's policy manager maps it to a supported media type.
 */
package com.peltara.newsroom.telemetry.reporter.libraries;

import java.io.File;

import org.apache.commons.collections4.Predicate;
import org.apache.tika.mime.MediaType;

/**
 * Accepts absolute, not ignored paths whose media type is one of the supported types.
 */
public final class LibraryPathPredicate implements Predicate {
    public final LibrariesInvestigator.LibraryScanTask config;

    public LibraryPathPredicate(LibrariesInvestigator.LibraryScanTask config) {
        this.config = config;
    }

    @Override
    public final boolean evaluate(Object object) {
        // Any object other than a ProcSnapshot.ProcEntry makes this cast throw ClassCastException.
        ProcSnapshot.ProcEntry file = (ProcSnapshot.ProcEntry) object;
        if (file == null || file.path == null || !file.path.startsWith(File.separator) || config.ignoredPaths.contains(file.path)) {
            return false;
        }
        MediaType mediaType = config.policyManager.getMediaType(file.path);
        if (!LibrariesInvestigator.LibraryScanTask.SUPPORTED_TYPES.contains(mediaType)) {
            return false;
        }
        return true;
    }
}
