package com.peltara.security.crypto;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Stream encryption under a secret key, and the security provider used for certificate work.
 * The encrypted form is a random 16-byte IV followed by the AES/CBC/PKCS5Padding cipher text.
 */
public class CryptoProvider {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final Provider DEFAULT_PROVIDER = new BouncyCastleProvider();
    private static final String SIGNATURE = "SHA256withRSA";

    private final VerificationKeychainFactory verifyingKeychain;

    public CryptoProvider(VerificationKeychainFactory verifyingKeychain) {
        this.verifyingKeychain = verifyingKeychain;
    }

    public VerificationKeychainFactory getVerifyingKeychain() {
        return verifyingKeychain;
    }

    /**
     * Checks and decrypts a sealed stream: a 4-byte big-endian length, a SHA256withRSA signature of
     * that length by the signer's key, then the encrypted form (see encrypt) that it signs. Nothing
     * is written unless the signature holds.
     */
    public void unseal(InputStream in, OutputStream out, SecretKey cipher, PublicKey signer)
            throws IOException, GeneralSecurityException {
        DataInputStream data = new DataInputStream(in);
        int length = data.readInt();
        if (length <= 0 || length > 4096) {
            throw new GeneralSecurityException("Bad seal");
        }
        byte[] signature = new byte[length];
        data.readFully(signature);
        byte[] sealed = data.readAllBytes();
        Signature verifier = Signature.getInstance(SIGNATURE);
        verifier.initVerify(signer);
        verifier.update(sealed);
        if (!verifier.verify(signature)) {
            throw new GeneralSecurityException("Seal signature does not verify");
        }
        decrypt(new ByteArrayInputStream(sealed), out, cipher);
    }

    public static Provider getDefaultSecurityProvider() {
        return DEFAULT_PROVIDER;
    }

    public static void encrypt(InputStream in, OutputStream out, SecretKey key)
            throws IOException, GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
        out.write(iv);
        process(cipher, in, out);
    }

    public static void decrypt(InputStream in, OutputStream out, SecretKey key)
            throws IOException, GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        int read = 0;
        while (read < IV_LENGTH) {
            int n = in.read(iv, read, IV_LENGTH - read);
            if (n < 0) {
                throw new IOException("Encrypted stream is too short");
            }
            read += n;
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
        process(cipher, in, out);
    }

    private static SecretKey aesKey(SecretKey key) {
        return new SecretKeySpec(key.getEncoded(), "AES");
    }

    /** Runs the stream through the cipher; a bad key or altered data fails in doFinal. */
    private static void process(Cipher cipher, InputStream in, OutputStream out)
            throws IOException, GeneralSecurityException {
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            byte[] chunk = cipher.update(buffer, 0, n);
            if (chunk != null) {
                out.write(chunk);
            }
        }
        out.write(cipher.doFinal());
    }
}
