package com.peltara.safebrowsingcore;

import com.peltara.net.UrlEvent;

import rx.Single;

public interface MaliciousUrlHandler {
    void startMaliciousUrlEventReporting();

    void stopMaliciousUrlEventReporting();

    void reset();

    Single<Boolean> shouldProceed(UrlEvent urlEvent);
}
