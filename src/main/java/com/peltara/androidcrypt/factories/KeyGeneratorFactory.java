package com.peltara.androidcrypt.factories;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;

import javax.crypto.KeyGenerator;

/**
 * Generator of AES-256 GCM keys kept in the Android key store.
 */
public class KeyGeneratorFactory {
    public static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    public KeyGenerator keyGenerator;

    /**
     * @return a factory whose keyGenerator makes the key under alias
     */
    public static KeyGeneratorFactory create(String alias) throws GeneralSecurityException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        keyGenerator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        KeyGeneratorFactory factory = new KeyGeneratorFactory();
        factory.keyGenerator = keyGenerator;
        return factory;
    }
}
