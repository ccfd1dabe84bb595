package com.peltara.newsroom.telemetry.reporter.filesystem;

import com.peltara.bluffdale.messages.security.File;
import com.peltara.newsroom.investigation.IProfileSerializer;
import com.squareup.wire.Wire;

import java.io.IOException;

/**
 * Stores a file profile as its File message.
 */
public class FileProfileSerializer implements IProfileSerializer<FileProfile> {
    @Override
    public byte[] serialize(FileProfile profile) {
        return profile.file.toByteArray();
    }

    @Override
    public FileProfile deserialize(byte[] bytes) {
        try {
            return new FileProfile(new Wire().parseFrom(bytes, File.class));
        } catch (IOException | RuntimeException e) {
            throw new SerializationException("Unreadable file profile", e);
        }
    }
}
