package com.peltara.newsroom.telemetry.reporter.libraries;

import com.peltara.bluffdale.messages.security.File;
import com.peltara.bluffdale.messages.security.Library;

import okio.ByteString;

/**
 * A native library or dex file seen mapped into the process: its file attributes and when it was
 * observed loaded.
 */
public class LoadedLibraryProfile {
    public final Library library;

    public LoadedLibraryProfile(Library library) {
        this.library = library;
    }

    public File getFileAttributes() {
        return library.file_attributes;
    }

    public String getInstallName() {
        return library.install_name;
    }

    public String getVersion() {
        return library.version;
    }

    public String getFirstObservedTimeStamp() {
        return library.first_observed;
    }

    public String getLastObservedTimeStamp() {
        return library.last_observed;
    }

    public boolean isCurrentlyLoaded() {
        return Boolean.TRUE.equals(library.currently_loaded);
    }

    public String getPath() {
        return library.file_attributes == null ? null : library.file_attributes.path;
    }

    public static Library rebuiltLibrary(LoadedLibraryProfile profile) {
        return profile.library;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LoadedLibraryProfile && library.equals(((LoadedLibraryProfile) obj).library);
    }

    @Override
    public int hashCode() {
        return library.hashCode();
    }

    /** Builds a profile from a file's path, status and digest. */
    public static class Builder {
        private final File.Builder file = new File.Builder();
        private final Library.Builder library = new Library.Builder();

        public Builder path(String path) {
            file.path(path);
            return this;
        }

        public Builder size(Long size) {
            file.size(size);
            return this;
        }

        public Builder mode(Integer mode) {
            file.mode(mode);
            return this;
        }

        public Builder uid(Integer uid) {
            file.uid(uid);
            return this;
        }

        public Builder gid(Integer gid) {
            file.gid(gid);
            return this;
        }

        public Builder atime(Long atime) {
            file.atime(atime);
            return this;
        }

        public Builder mtime(Long mtime) {
            file.mtime(mtime);
            return this;
        }

        public Builder ctime(Long ctime) {
            file.ctime(ctime);
            return this;
        }

        public Builder sha256(byte[] sha256) {
            file.sha256(ByteString.of(sha256));
            return this;
        }

        public Builder first_observed(String timestamp) {
            library.first_observed(timestamp);
            return this;
        }

        public Builder last_observed(String timestamp) {
            library.last_observed(timestamp);
            return this;
        }

        public Builder currently_loaded(Boolean loaded) {
            library.currently_loaded(loaded);
            return this;
        }

        public LoadedLibraryProfile build() {
            return new LoadedLibraryProfile(library.file_attributes(file.build()).build());
        }
    }
}
