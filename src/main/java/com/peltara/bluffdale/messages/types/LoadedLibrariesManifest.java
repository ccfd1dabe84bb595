package com.peltara.bluffdale.messages.types;

import com.peltara.bluffdale.messages.security.Library;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Label.REPEATED;

/**
 * Telemetry manifest of loaded native libraries; its type is also the key of its manifest hasher.
 */
public final class LoadedLibrariesManifest extends Message {
    public static final List<Library> DEFAULT_LIBRARIES = Collections.emptyList();

    @ProtoField(label = REPEATED, messageType = Library.class, tag = 1)
    public final List<Library> libraries;

    public LoadedLibrariesManifest(Builder builder) {
        this(builder.libraries);
        setBuilder(builder);
    }

    public LoadedLibrariesManifest(List<Library> libraries) {
        this.libraries = immutableCopyOf(libraries);
    }

    public LoadedLibrariesManifest() {
        this(DEFAULT_LIBRARIES);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        return other instanceof LoadedLibrariesManifest && equals(libraries, ((LoadedLibrariesManifest) other).libraries);
    }

    @Override
    public int hashCode() {
        return libraries != null ? libraries.hashCode() : 1;
    }

    public static final class Builder extends Message.Builder<LoadedLibrariesManifest> {
        public List<Library> libraries;

        public Builder() {
        }

        public Builder(LoadedLibrariesManifest message) {
            super(message);
            if (message != null) {
                this.libraries = copyOf(message.libraries);
            }
        }

        public Builder libraries(List<Library> libraries) {
            this.libraries = checkForNulls(libraries);
            return this;
        }

        @Override
        public LoadedLibrariesManifest build() {
            return new LoadedLibrariesManifest(this);
        }
    }
}
