package com.peltara.android.apk.file;

/**
 * An APK cannot be opened or read.
 */
public class ApkException extends Exception {
    public ApkException(String message) {
        super(message);
    }

    public ApkException(String message, Throwable cause) {
        super(message, cause);
    }
}
