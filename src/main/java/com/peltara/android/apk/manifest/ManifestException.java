package com.peltara.android.apk.manifest;

/**
 * The manifest of an APK is missing or cannot be read.
 */
public class ManifestException extends Exception {
    public ManifestException(String message) {
        super(message);
    }

    public ManifestException(String message, Throwable cause) {
        super(message, cause);
    }
}
