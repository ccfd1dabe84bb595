package com.peltara.bluffdale.messages.types;

import com.squareup.wire.Message;

/**
 * Telemetry manifest of files on the device. Only its type is used, as the key of its manifest hasher.
 */
public final class FilesystemsManifest extends Message {

    public FilesystemsManifest(Builder builder) {
        setBuilder(builder);
    }

    public FilesystemsManifest() {
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        return other instanceof FilesystemsManifest;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    public static final class Builder extends Message.Builder<FilesystemsManifest> {

        public Builder() {
        }

        public Builder(FilesystemsManifest message) {
            super(message);
        }

        @Override
        public FilesystemsManifest build() {
            return new FilesystemsManifest(this);
        }
    }
}
