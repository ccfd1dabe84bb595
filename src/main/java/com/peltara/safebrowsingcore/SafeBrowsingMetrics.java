package com.peltara.safebrowsingcore;

public interface SafeBrowsingMetrics {
    void incrementTimeoutCount();

    void recordNetworkRequest(float seconds);
}
