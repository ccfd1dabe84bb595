package com.peltara.androidcommons.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a callback once the interval has passed since the last debounce call: each call within the
 * interval cancels the pending run and starts the interval again.
 */
public class Debouncer {
    private final long intervalMs;
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Debouncer"));
    private ScheduledFuture<?> pending;

    public Debouncer(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public synchronized void debounce(DebounceCallback callback) {
        if (pending != null) {
            pending.cancel(false);
        }
        pending = scheduler.schedule(callback::execute, intervalMs, TimeUnit.MILLISECONDS);
    }
}
