package com.peltara.safebrowsingcore;

/** Timing statistics of remote checks, recorded in seconds and read in milliseconds. */
public interface CategorizationMetrics extends SafeBrowsingMetrics {
    void resetStats();

    int getTimeoutMillis();

    void recordDnsQueryTime(float seconds);

    int getTimeoutCount();

    void recordOverallNetworkRequest(float seconds);

    int getAvgOverallNetworkRequestMillis();

    int getAvgDnsQueryMillis();

    float getRemoteCheckTimeTotal();

    int getNetworkRequestCount();

    int getAvgNetworkRequestMillis();

    /** A whole DoH call, connection set-up included. */
    default void recordCallDuration(float seconds) {
        recordOverallNetworkRequest(seconds);
    }

    /** The request and response of a DoH call alone. */
    default void recordRequestDuration(float seconds) {
        recordNetworkRequest(seconds);
    }
}
