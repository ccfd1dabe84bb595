package com.peltara.newsroom.util;

import java.io.Closeable;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Submits tasks to executors that may have been shut down, without throwing on rejection.
 */
public interface RejectionSafeSubmitter extends Closeable {
    Future<?> submit(Runnable task);

    Future<?> submitDelayed(long delay, Runnable task);

    <T> Future<T> submit(Runnable task, T result);

    <T> Future<T> submit(Callable<T> task);

    @Override
    void close();
}
