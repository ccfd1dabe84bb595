package com.peltara.sdknetworksecurity.internal;

public enum ThreatState {
    ACTIVE, RESOLVED
}
