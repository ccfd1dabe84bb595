package com.peltara.androidcrypt.wrappers;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Wraps a {@link Cipher} so that tests can replace it.
 */
public class CipherWrapper {
    public final Cipher cipher;

    public CipherWrapper(Cipher cipher) {
        this.cipher = cipher;
    }

    public void init(int mode, Key key) throws InvalidKeyException {
        cipher.init(mode, key);
    }

    public void init(int mode, Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(mode, key, params);
    }

    public byte[] getIV() {
        return cipher.getIV();
    }

    public byte[] doFinal(byte[] input) throws IllegalBlockSizeException, BadPaddingException {
        return cipher.doFinal(input);
    }
}
