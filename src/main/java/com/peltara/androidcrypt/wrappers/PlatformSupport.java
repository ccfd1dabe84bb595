package com.peltara.androidcrypt.wrappers;

import android.os.Build;

/**
 * Whether key store backed encryption is available: the Android key store generates AES and RSA
 * keys from Android M on.
 */
public class PlatformSupport {
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
