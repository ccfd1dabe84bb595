package com.peltara.safebrowsingcore;

public interface SafeBrowsingPausedReasonListener {
    void onPause(SafeBrowsingPausedReason reason);

    void onResolve(SafeBrowsingPausedReason reason);
}
