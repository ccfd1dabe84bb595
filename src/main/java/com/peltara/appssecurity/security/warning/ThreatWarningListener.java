package com.peltara.appssecurity.security.warning;

/**
 * The module that follows warned and ignored threats (ThreatWarningTracker).
 */
public interface ThreatWarningListener {
}
