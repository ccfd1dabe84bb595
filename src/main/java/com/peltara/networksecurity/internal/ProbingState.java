package com.peltara.networksecurity.internal;

import com.peltara.networksecurity.NetworkSecurityEventPublisher;

/**
 * What a probing cycle updates: the probing flag, the event publisher and the probe counters.
 */
public final class ProbingState {
    public final NetworkStatusTracker status;
    public final NetworkSecurityEventPublisher eventPublisher;
    public final AppContextHolder reportRequester;

    public ProbingState(NetworkSecurityModule module) {
        this.status = NetworkStatusTracker.getInstance();
        this.eventPublisher = module.getEventPublisher();
        this.reportRequester = new AppContextHolder(module.getContext());
    }
}
