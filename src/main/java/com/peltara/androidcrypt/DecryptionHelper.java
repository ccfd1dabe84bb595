package com.peltara.androidcrypt;

import com.peltara.androidcrypt.wrappers.CipherWrapper;

public class DecryptionHelper {
    /**
     * @throws CryptException when the cipher fails, e.g. on altered data
     */
    public static byte[] decrypt(byte[] data, CipherWrapper cipher) throws CryptException {
        try {
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new CryptException(e);
        }
    }
}
