package com.peltara.newsroom.investigation.apk;

import com.peltara.bluffdale.messages.presence.AndroidPackageProfile;
import com.peltara.newsroom.investigation.IProfileSerializer;
import com.peltara.newsroom.investigation.net.ProtobufTypeConverter;
import com.squareup.wire.Wire;

import java.io.IOException;

/**
 * Stores an APK profile as its AndroidPackageProfile message.
 */
public class ApkProfileSerializer implements IProfileSerializer<ApkProfile> {
    @Override
    public byte[] serialize(ApkProfile profile) {
        return profile.toProtobuf().toByteArray();
    }

    @Override
    public ApkProfile deserialize(byte[] bytes) {
        try {
            return ProtobufTypeConverter.getApkProfile(new Wire().parseFrom(bytes, AndroidPackageProfile.class));
        } catch (IOException | RuntimeException e) {
            throw new SerializationException("Unreadable APK profile", e);
        }
    }
}
