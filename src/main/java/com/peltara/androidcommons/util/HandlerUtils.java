package com.peltara.androidcommons.util;

import android.os.Looper;

/**
 * Looper/thread helpers.
 */
public final class HandlerUtils {
    private HandlerUtils() {
    }

    public static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
