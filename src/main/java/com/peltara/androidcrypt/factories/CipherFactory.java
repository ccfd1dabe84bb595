package com.peltara.androidcrypt.factories;

/**
 * Cipher source of {@link com.peltara.androidcrypt.AndroidCrypt}; it holds no state.
 */
public class CipherFactory {
}
