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

    /**
     * SHA-256 of the UTF-8 bytes of data, as lower-case hex.
     */
    public static String SHA256OfString(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : generateHashRaw(data, null, HashAlgorithm.SHA256)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (HashException e) {
            throw new IllegalStateException(e);
        }
    }
}
