package com.peltara.safebrowsingcore.pausedreason;

import com.peltara.safebrowsingcore.SafeBrowsingPausedReason;

public interface SafeBrowsingPausedReasonPublisher {
    void notifyPaused(SafeBrowsingPausedReason reason);

    void notifyResolve(SafeBrowsingPausedReason reason);
}
