package com.peltara.riskyconfig.internal;

import metrics.SafeBrowsingPausedReason;

/**
 * What the risky-config report reads of safe browsing's pauses: the time paused for a reason,
 * and the pause config (after how long a VPN-conflict pause gets a follow-up check, 0 = none).
 * Safe browsing's pause records are not in this build yet, so until they are handed in here, no
 * pause is recorded and no follow-up check is configured.
 */
public final class VpnStateTracker {
    public interface PauseDurationProvider {
        long getPauseDuration(SafeBrowsingPausedReason.SafeBrowsingPausedReasonType type);
    }

    public interface PauseConfig {
        long pauseThresholdInSeconds();
    }

    public final PauseDurationProvider pauseDurationProvider;
    public final PauseConfig config;

    public VpnStateTracker() {
        this(type -> 0L, () -> 0L);
    }

    public VpnStateTracker(PauseDurationProvider pauseDurationProvider, PauseConfig config) {
        this.pauseDurationProvider = pauseDurationProvider;
        this.config = config;
    }
}
