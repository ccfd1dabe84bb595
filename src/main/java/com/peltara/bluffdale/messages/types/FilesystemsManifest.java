package com.peltara.bluffdale.messages.types;

import com.peltara.bluffdale.messages.security.File;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Telemetry manifest of files on the device.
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

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof FilesystemsManifest)) return false;
        FilesystemsManifest o = (FilesystemsManifest) other;
        return equals(files, o.files);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = files != null ? files.hashCode() : 1;
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<FilesystemsManifest> {

        public List<File> files;

        public Builder() {
        }

        public Builder(FilesystemsManifest message) {
            super(message);
            if (message == null) return;
            this.files = copyOf(message.files);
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
