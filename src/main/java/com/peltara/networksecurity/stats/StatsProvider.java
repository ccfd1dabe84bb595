/*
 * Read-only counters and details of the last probe, counted in total, per probing trigger and per
 * captive-portal trigger, plus clear() to reset what is held.
 */
package com.peltara.networksecurity.stats;

import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.networksecurity.network.captiveportal.CaptivePortalCheckTrigger;

public interface StatsProvider {
    long getTotalProbingCount();
    long getProbingCount(ProbingTrigger trigger);
    long getCaptivePortalProbingCount(CaptivePortalCheckTrigger trigger);
    String getLastProbedNetwork();
    int getLastProbedNetworkType();
    String getLastProbedTimestamp();
    void clear();
}
