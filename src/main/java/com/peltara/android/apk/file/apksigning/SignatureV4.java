package com.peltara.android.apk.file.apksigning;

/**
 * A v4 signature (kept beside the APK rather than in it), as handed to an APK file.
 */
public final class SignatureV4 {
    public final byte[] bytes;

    public SignatureV4(byte[] bytes) {
        this.bytes = bytes;
    }
}
