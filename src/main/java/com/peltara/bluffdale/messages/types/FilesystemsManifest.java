package com.peltara.bluffdale.messages.types;

import com.peltara.bluffdale.messages.security.File;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Telemetry manifest of firmware files; its type is also the key of its manifest hasher.
 */
public final class FilesystemsManifest extends Message {
    public static final List<File> DEFAULT_FILES = Collections.emptyList();

    @ProtoField(label = REPEATED, messageType = File.class, tag = 1)
    public final List<File> files;

    public FilesystemsManifest(Builder builder) {
        this(builder.files);
        setBuilder(builder);
    }

    public FilesystemsManifest(List<File> files) {
        this.files = immutableCopyOf(files);
    }

    public FilesystemsManifest() {
        this(DEFAULT_FILES);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        return other instanceof FilesystemsManifest && equals(files, ((FilesystemsManifest) other).files);
    }

    @Override
    public int hashCode() {
        return files != null ? files.hashCode() : 1;
    }

    public static final class Builder extends Message.Builder<FilesystemsManifest> {
        public List<File> files;

        public Builder() {
        }

        public Builder(FilesystemsManifest message) {
            super(message);
            if (message != null) {
                this.files = copyOf(message.files);
            }
        }

        public Builder files(List<File> files) {
            this.files = checkForNulls(files);
            return this;
        }

        @Override
        public FilesystemsManifest build() {
            return new FilesystemsManifest(this);
        }
    }
}
