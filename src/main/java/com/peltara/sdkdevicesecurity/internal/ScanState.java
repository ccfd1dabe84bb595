package com.peltara.sdkdevicesecurity.internal;

/** Where the controller's scan stands. */
public enum ScanState {
    IDLE, SCANNING
}
