package com.peltara.restclient;

/**
 * Timeout and retries of one request. The field names are persisted with the request (see
 * RestClientDbOpenHelper's migration). The timeout bounds each connect, read and write of an
 * attempt; each retry waits longer: the timeout grows by backoffMultiplier times itself.
 */
public class RetryPolicy {
    public static final int DEFAULT_TIMEOUT_MS = 2500;
    public static final int DEFAULT_MAX_RETRIES = 1;
    public static final float DEFAULT_BACKOFF_MULT = 1.0f;
    public static final RetryPolicy NO_RETRY = new RetryPolicy(DEFAULT_TIMEOUT_MS, 0, DEFAULT_BACKOFF_MULT);

    private final int mInitialTimeoutMs;
    private final int mMaxNumRetries;
    private final float mBackoffMultiplier;

    public RetryPolicy() {
        this(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
    }

    public RetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        mInitialTimeoutMs = initialTimeoutMs;
        mMaxNumRetries = maxNumRetries;
        mBackoffMultiplier = backoffMultiplier;
    }

    public int getInitialTimeoutMs() {
        return mInitialTimeoutMs;
    }

    public int getMaxNumRetries() {
        return mMaxNumRetries;
    }

    public float getBackoffMultiplier() {
        return mBackoffMultiplier;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RetryPolicy)) {
            return false;
        }
        RetryPolicy other = (RetryPolicy) obj;
        return mInitialTimeoutMs == other.mInitialTimeoutMs && mMaxNumRetries == other.mMaxNumRetries
                && Float.compare(mBackoffMultiplier, other.mBackoffMultiplier) == 0;
    }

    @Override
    public int hashCode() {
        return (31 * mInitialTimeoutMs + mMaxNumRetries) * 31 + Float.floatToIntBits(mBackoffMultiplier);
    }

    @Override
    public String toString() {
        return "RetryPolicy[" + mInitialTimeoutMs + "ms, " + mMaxNumRetries + ", " + mBackoffMultiplier + "]";
    }
}
