package com.peltara.newsroom.telemetry.reporter.libraries;

import com.peltara.bluffdale.messages.security.Library;
import com.peltara.newsroom.investigation.IProfileSerializer;
import com.squareup.wire.Wire;

import java.io.IOException;

/**
 * Stores a loaded library profile as its Library message.
 */
public class LoadedLibrariesProfileSerializer implements IProfileSerializer<LoadedLibraryProfile> {
    @Override
    public byte[] serialize(LoadedLibraryProfile profile) {
        return profile.library.toByteArray();
    }

    @Override
    public LoadedLibraryProfile deserialize(byte[] bytes) {
        try {
            return new LoadedLibraryProfile(new Wire().parseFrom(bytes, Library.class));
        } catch (IOException | RuntimeException e) {
            throw new SerializationException("Unreadable library profile", e);
        }
    }
}
