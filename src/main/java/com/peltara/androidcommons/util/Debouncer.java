package com.peltara.androidcommons.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a callback on the main thread once the interval has passed since the last debounce call:
 * each call within the interval cancels the pending run and starts the interval again.
 */
public class Debouncer {
    private final long intervalMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    public Debouncer(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public synchronized void debounce(DebounceCallback callback) {
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        pending = callback::execute;
        handler.postDelayed(pending, intervalMs);
    }
}
