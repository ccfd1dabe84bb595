package com.peltara.networksecurity;

import com.peltara.bluffdale.enums.ProbingTrigger;

/**
 * How long to wait before a probe asked for by the given trigger.
 */
public interface ProbingStrategy {
    long getProbingDelay(ProbingTrigger trigger);
}
