package com.peltara.android.apk.file.apksigning;

/**
 * An APK signature does not verify.
 */
public class SignatureVerificationException extends Exception {
    public SignatureVerificationException(String message) {
        super(message);
    }
}
