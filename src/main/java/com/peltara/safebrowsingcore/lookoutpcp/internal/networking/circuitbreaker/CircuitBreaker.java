package com.peltara.safebrowsingcore.lookoutpcp.internal.networking.circuitbreaker;

import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("PMD.CommentRequired")
public abstract class CircuitBreaker {
    public enum State {CLOSED, OPEN}

    /**
     * Every breaker starts CLOSED. The AtomicReference lets callers on any thread read the state
     * that was set most recently.
     */
    public final AtomicReference<State> state = new AtomicReference<>(State.CLOSED);

    /**
     * Helper functions to trip, reset and query the status of the circuit breaker
     */
    public abstract boolean isRequestAllowed();

    public abstract void trip(String reason);

    public abstract void reset();

    public abstract long getRetryAtMillis();

    public abstract String getTripReason();
}
