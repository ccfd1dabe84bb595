package com.peltara.networksecurity.network.captiveportal;

/**
 * What asked for a captive-portal check.
 */
public enum CaptivePortalCheckTrigger {
    PERIODIC_CHECK, NETWORK_CHANGED
}
