package com.peltara.javacommons.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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

    /** Lower-case hex of hash; null stays null. */
    public static String asString(byte[] hash) {
        if (hash == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static byte[] SHA1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * SHA-256 (hex) of an app's signer set: the signature hashes in sorted hex order, then salt,
     * so the same signers give the same value whatever their order.
     */
    public static String getSignatureSetHash(byte[][] signatureHashes, String salt) {
        java.util.TreeSet<String> sorted = new java.util.TreeSet<String>();
        for (byte[] hash : signatureHashes) {
            sorted.add(asString(hash));
        }
        return SHA256OfString(String.join("", sorted) + (salt == null ? "" : salt));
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

    /** SHA-1 of the file at this path. */
    public static byte[] SHA1(String path) throws IOException, NoSuchAlgorithmException {
        return digest(new File(path), "SHA-1");
    }

    /** SHA-256 of the file's content. */
    public static byte[] SHA256(File file) throws IOException, NoSuchAlgorithmException {
        return digest(file, "SHA-256");
    }

    private static byte[] digest(File file, String algorithm) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                digest.update(buffer, 0, n);
            }
        }
        return digest.digest();
    }
}
