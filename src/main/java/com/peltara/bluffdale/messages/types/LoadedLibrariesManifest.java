package com.peltara.bluffdale.messages.types;

import com.squareup.wire.Message;

/**
 * Telemetry manifest of loaded native libraries. Only its type is used, as the key of its manifest hasher.
 */
public final class LoadedLibrariesManifest extends Message {

    public LoadedLibrariesManifest(Builder builder) {
        setBuilder(builder);
    }

    public LoadedLibrariesManifest() {
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        return other instanceof LoadedLibrariesManifest;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    public static final class Builder extends Message.Builder<LoadedLibrariesManifest> {

        public Builder() {
        }

        public Builder(LoadedLibrariesManifest message) {
            super(message);
        }

        @Override
        public LoadedLibrariesManifest build() {
            return new LoadedLibrariesManifest(this);
        }
    }
}
