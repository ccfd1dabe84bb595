package com.peltara.androidcommons.wrappers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests behind an instance, so callers can be given another.
 */
public class HashUtilsWrapper {
    public byte[] SHA1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String asString(byte[] hash) {
        return com.peltara.javacommons.util.HashUtils.asString(hash);
    }
}
