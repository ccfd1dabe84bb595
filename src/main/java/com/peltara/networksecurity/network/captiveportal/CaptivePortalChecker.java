package com.peltara.networksecurity.network.captiveportal;

public interface CaptivePortalChecker {
    /** Whether the current network sits behind a captive portal. Blocks on network I/O. */
    boolean isCaptivePortal() throws java.io.IOException;
}
