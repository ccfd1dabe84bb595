/*
 * Wraps an executor and a scheduled executor so that submitting never throws. Each submit method
 * returns null if its target executor is shut down; otherwise it wraps the task in an inner
 * logging wrapper and hands it over, logging and returning null if it is rejected. Callers must
 * therefore accept a null Future. Both executors share one logger for rejections and task errors,
 * and close shuts both down together.
 */
package com.peltara.newsroom.util;

import com.peltara.shaded.slf4j.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Wraps an {@link java.util.concurrent.ExecutorService} such that
 * {@link java.util.concurrent.RejectedExecutionException}s are logged
 * and submission returns without throwing an exception. Additionally, the
 * {@code RejectionLoggingSubmitter} ensures that {@link RuntimeException}s from within
 * the {@link Runnable}s are captured and logged.
 *
 */
public class RejectionLoggingSubmitter implements RejectionSafeSubmitter {

    // message text constants
    public static final String CLOSED_NOT_ACCEPTING_NEW_TASKS = "ExecutorService already closed, not accepting new tasks {}";

    public final ExecutorService executor;
    public final ScheduledExecutorService scheduledExecutor;
    public final Logger logger;

    public RejectionLoggingSubmitter(
            Logger logger,
            ExecutorService executor,
            ScheduledExecutorService scheduledExecutor) {
        this.logger = logger;
        this.executor = executor;
        this.scheduledExecutor = scheduledExecutor;
    }

    @Override
    public Future<?> submit(Runnable task) {
        // Checked before submitting so a known-closed executor returns null without logging. The
        // executor can still shut down between this check and submit, which the catch below
        // covers.
        if (executor.isShutdown()) {
            return null;
        }
        try {
            LoggingRunnable loggingRunnable = new LoggingRunnable(task);
            return executor.submit(loggingRunnable);
        } catch (RejectedExecutionException e) {
            logger.error("error submitting task " + task.toString() + ": " + e, e);
            return null;
        }
    }

    @Override
    public Future<?> submitDelayed(long delay, Runnable task) {
        if (scheduledExecutor.isShutdown()) {
            return null;
        }
        try {
            LoggingRunnable loggingRunnable = new LoggingRunnable(task);
            // The delay is always taken as minutes, so submitDelayed(5, task) runs the task no
            // earlier than five minutes from now.
            return scheduledExecutor.schedule(loggingRunnable, delay, TimeUnit.MINUTES);
        } catch (RejectedExecutionException e) {
            logger.error("error submitting task " + task.toString() + ": " + e, e);
            return null;
        }
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        if (executor.isShutdown()) {
            return null;
        }
        try {
            LoggingRunnable loggingRunnable = new LoggingRunnable(task);
            // The given result is what the returned Future yields once the task ends, including
            // when the wrapper has swallowed a RuntimeException.
            return executor.submit(loggingRunnable, result);
        } catch (RejectedExecutionException e) {
            logger.error("error submitting task " + task.toString() + ": " + e, e);
            return null;
        }
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        if (executor.isShutdown()) {
            return null;
        }
        try {
            LoggingCallable<T> loggingRunnable = new LoggingCallable<>(task);
            return executor.submit(loggingRunnable);
        } catch (RejectedExecutionException e) {
            logger.error("error submitting task " + task.toString() + ": " + e, e);
            return null;
        }
    }

    /**
     * Shuts down both the executor and the scheduled executor.
     */
    @Override
    public void close() {
        // shutdown neither waits nor interrupts: tasks already queued still run, but later submits
        // see isShutdown and return null.
        executor.shutdown();
        scheduledExecutor.shutdown();
    }

    /**
     * Ensures that {@link RuntimeException}s are captured and
     * logged when they occur.
     */
    public final class LoggingRunnable implements Runnable {

        public final Runnable task;

        public LoggingRunnable(Runnable task) {
            this.task = task;
        }

        @Override
        public final void run() {
            // Only RuntimeException is caught, so the Future of a failing task completes normally
            // instead of holding the exception; an Error still propagates.
            try {
                task.run();
            } catch (RuntimeException re) {
                logger.error("error running task " + task.toString() + ": " + re, re);
            }
        }
    }

    /**
     * Ensures that {@link Exception}s are captured and
     * logged when they occur.
     */
    public final class LoggingCallable<T> implements Callable<T> {

        public final Callable<T> task;

        public LoggingCallable(Callable<T> task) {
            this.task = task;
        }

        @Override
        public final T call() {
            // Any Exception is logged and turned into a null result, so Future.get yields null
            // instead of throwing ExecutionException for it.
            try {
                return task.call();
            } catch (Exception e) {
                logger.error("error running task " + task.toString() + ": " + e, e);
            }
            return null;
        }
    }
}
