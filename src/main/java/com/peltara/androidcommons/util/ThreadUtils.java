package com.peltara.androidcommons.util;

import android.os.Looper;

public class ThreadUtils {
    /** Network and disk work must not run on the main thread. */
    public void throwExceptionIfOnMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main thread");
        }
    }
}
