package com.peltara.networksecurity;

import com.peltara.bluffdale.enums.ProbingTrigger;

import java.util.concurrent.TimeUnit;

/**
 * A network change is probed after the network has had a moment to settle; other triggers at
 * once.
 */
public class DefaultProbingStrategy implements ProbingStrategy {
    public static final long NETWORK_CHANGE_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(3);

    @Override
    public long getProbingDelay(ProbingTrigger trigger) {
        return trigger == ProbingTrigger.NETWORK_CHANGED ? NETWORK_CHANGE_DELAY_MILLIS : 0L;
    }
}
