package com.peltara.android.apk.file.apksigning;

/**
 * An entry of the APK signing block is malformed.
 */
public class ApkSigningBlockException extends SigningBlockException {
    public ApkSigningBlockException(String message) {
        super(message);
    }
}
