package com.peltara.androidcrypt;

/**
 * Why an encryption or decryption could not be done.
 */
public enum ErrorType {
    NOT_SUPPORTED,
    ENCRYPTION_FAILED,
    KEY_NOT_FOUND
}
