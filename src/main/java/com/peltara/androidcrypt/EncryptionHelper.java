package com.peltara.androidcrypt;

import com.peltara.androidcrypt.wrappers.CipherWrapper;

public class EncryptionHelper {
    /**
     * @return the cipher text, or null when the cipher fails
     */
    public static byte[] encrypt(byte[] data, CipherWrapper cipher) {
        try {
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
