package com.peltara.androidcrypt.factories;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.peltara.androidcrypt.KeyInfo;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.security.auth.x500.X500Principal;

/**
 * Generator of the RSA key pair kept in the Android key store under the key info's alias, with a
 * certificate whose subject is the key info's common name and organizational unit.
 */
public class KeyPairFactory {
    public final Context context;
    public final KeyInfo keyInfo;
    public KeyPair keyPair;

    public KeyPairFactory(Context context, KeyInfo keyInfo) {
        this.context = context;
        this.keyInfo = keyInfo;
    }

    /**
     * Generates the pair and keeps it in keyPair.
     */
    public KeyPairFactory generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA,
                KeyGeneratorFactory.ANDROID_KEY_STORE);
        generator.initialize(new KeyGenParameterSpec.Builder(keyInfo.alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setCertificateSubject(new X500Principal(
                        "CN=" + keyInfo.commonName + ", OU=" + keyInfo.organizationalUnit))
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setKeySize(2048)
                .build());
        keyPair = generator.generateKeyPair();
        return this;
    }
}
