package com.peltara.android.apk.file.apksigning;

/**
 * The APK signing block cannot be read.
 */
public class SigningBlockException extends Exception {
    public SigningBlockException(String message) {
        super(message);
    }
}
