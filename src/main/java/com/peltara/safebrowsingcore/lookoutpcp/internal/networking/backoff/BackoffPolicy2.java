package com.peltara.safebrowsingcore.lookoutpcp.internal.networking.backoff;

/**
 *  A capped exponential back off for requests
 */
public final class BackoffPolicy2 {
    public final long initialDelayMillis;
    public final long maxDelayMillis;
    public final int multiplier;
    /**
     * The breaker changes this in place: each trip uses it and then doubles it up to
     * maxDelayMillis, and reset puts back initialDelayMillis.
     */
    public volatile long currentDelayMillis;

    /**
     * @param initialDelayMillis the first delay in millis in the sequence
     * @param maxDelayMillis     max delay in millis over all
     */
    public BackoffPolicy2(long initialDelayMillis, long maxDelayMillis) {
        this.initialDelayMillis = initialDelayMillis;
        this.maxDelayMillis = maxDelayMillis;
        this.multiplier = 2;
        this.currentDelayMillis = initialDelayMillis;
    }
}
