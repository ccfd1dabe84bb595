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

    /** The main thread's looper; throws IllegalStateException when there is none. */
    public static Looper getMainLooperOrThrow() {
        Looper looper = Looper.getMainLooper();
        if (looper == null) {
            throw new IllegalStateException("No main looper");
        }
        return looper;
    }
}
