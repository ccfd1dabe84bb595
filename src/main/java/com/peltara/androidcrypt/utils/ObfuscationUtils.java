/*
 * Supplies one shared instance that derives a secret key from a password and salt held in code,
 * then uses that key for two kinds of string encryption. encryptValue and decryptValue stream
 * bytes through CryptoProvider and carry the result as Base64 text, which is what
 * SecureSharedPreferences stores. The deterministic pair uses AES in CBC mode with a zero IV, so
 * equal inputs give equal outputs. The key is derived on first use and kept in a field for all
 * later calls.
 */
package com.peltara.androidcrypt.utils;

import com.peltara.androidcommons.LookoutException;
import com.peltara.security.crypto.CryptoProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.bouncycastle.util.encoders.Base64;

/**
 * Local cryptography helper functions
 */
public class ObfuscationUtils {
    public static ObfuscationUtils sInstance;
    public SecretKey key;

    /**
     * Creates the shared instance lazily; the method is synchronized so that concurrent first
     * calls build only one instance.
     */
    public synchronized static ObfuscationUtils getInstance() {
        if (sInstance == null) {
            sInstance = new ObfuscationUtils();
        }
        return sInstance;
    }

    /**
     * Derives a 256-bit key from the password characters and salt with 1000 iterations, caches it
     * and overwrites the character array afterwards. Because both inputs are fixed, each process
     * derives the same key, so values stored earlier can still be decrypted. Any failure is
     * wrapped in LookoutException.
     */
    public final SecretKey getKey() throws LookoutException {
        if (key == null) {
            char[] bytes = "KEY_PASSWORD_PLACEHOLDER".toCharArray();

            byte[] salt = new String("54936693").getBytes();
            SecretKeyFactory factory;
            try {
                factory = SecretKeyFactory.getInstance(new String(new char[]{80, 66, 75, 68, 70, 50, 87, 105, 116, 104, 72, 109, 97,
                        99, 83, 72, 65, 49}));
                KeySpec spec = new PBEKeySpec(bytes, salt, 1000, 256);
                SecretKey tmp = factory.generateSecret(spec);
                Arrays.fill(bytes, ' ');
                key = tmp;
            } catch (Exception e) {
                throw new LookoutException("Could not init key.", e);
            }
        }

        return key;
    }

    /**
     * Returns the Base64 of the HMAC-SHA256 tag of value, keyed with the UTF-8 bytes of key; value
     * itself is encoded with the platform default charset.
     */
    public String getHmacSha256(String key, String value) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
        sha256_HMAC.init(secretKey);
        return Base64.toBase64String(sha256_HMAC.doFinal(value.getBytes()));
    }

    @SneakyThrows
    public String encryptValue(String obj) {
        if (obj == null || obj.isEmpty()) {
            return "";
        }

        ByteArrayInputStream input = new ByteArrayInputStream(obj.getBytes());
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            CryptoProvider.encrypt(input, output, getKey());
            return new String(Base64.encode(output.toByteArray()));
        } catch (Exception e) {
            throw new LookoutException("Failed to encode.", e);
        }
    }

    /**
     * Reverses encryptValue: Base64-decodes the text, then decrypts it with the same key. Both
     * obj.getBytes() in encryptValue and output.toString() here use the platform default charset.
     */
    public String decryptValue(String obj) throws LookoutException {
        if (obj == null || obj.isEmpty()) {
            return "";
        }

        ByteArrayInputStream input = new ByteArrayInputStream(Base64.decode(obj.getBytes()));
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            CryptoProvider.decrypt(input, output, getKey());
            return output.toString();
        } catch (Exception e) {
            throw new LookoutException("Failed to decode.", e);
        }
    }

    /**
     * Encrypt deterministically: the same input always gives the same output.
     */
    public String encryptDeterministically(String str) throws LookoutException {
        // A fixed key and a zero IV make the ciphertext depend only on the plaintext, so
        // encrypting equal strings gives equal Base64 results.
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // A zero IV keeps the output deterministic
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[cipher.getBlockSize()]);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), ivParameterSpec);

            byte[] encryptedTextBytes = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));
            return Base64.toBase64String(encryptedTextBytes);
        } catch (Exception e) {
            throw new LookoutException("Encryption error. Unable to encrypt", e);
        }
    }

    /**
     * Decrypt a value produced by {@link #encryptDeterministically(String)}.
     */
    @SneakyThrows
    public String decryptDeterministically(String str) {
        // Expects Base64 text from encryptDeterministically. Bad Base64, a wrong key or bad
        // padding all surface as LookoutException, thrown undeclared through @SneakyThrows.
        try {

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // A zero IV, as used for encryption
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[cipher.getBlockSize()]);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), ivParameterSpec);
            byte[] decodedBytes = cipher.doFinal(Base64.decode(str));
            return new String(decodedBytes);
        } catch (Exception e) {
            throw new LookoutException("Decryption error", e);
        }
    }
}
