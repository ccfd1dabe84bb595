package com.peltara.newsroom.telemetry.reporter.filesystem;

import com.peltara.bluffdale.messages.security.File;

/**
 * A firmware file: its path, status and content digest.
 */
public class FileProfile {
    public final File file;

    public FileProfile(File file) {
        this.file = file;
    }

    public String getPath() {
        return file.path;
    }

    public byte[] getSha256() {
        return file.sha256 == null || file.sha256.size() == 0 ? null : file.sha256.toByteArray();
    }

    public static File rebuildFile(FileProfile profile) {
        return profile.file;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FileProfile && file.equals(((FileProfile) obj).file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }
}
