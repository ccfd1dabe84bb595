package com.peltara.javacommons.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digest helpers.
 */
public final class HashUtils {

    public enum HashAlgorithm {
        SHA256("SHA-256");

        public final String digestName;

        HashAlgorithm(String digestName) {
            this.digestName = digestName;
        }
    }

    private HashUtils() {
    }

    /**
     * Digest of the UTF-8 bytes of data followed by salt.
     */
    public static byte[] generateHashRaw(String data, String salt, HashAlgorithm algorithm) throws HashException {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm.digestName);
            digest.update(data.getBytes(StandardCharsets.UTF_8));
            if (salt != null) {
                digest.update(salt.getBytes(StandardCharsets.UTF_8));
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new HashException("No digest " + algorithm.digestName, e);
        }
    }
}
