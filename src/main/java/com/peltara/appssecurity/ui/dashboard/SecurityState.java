package com.peltara.appssecurity.ui.dashboard;

/**
 * Progress of the running app scan.
 */
public final class SecurityState {
    public enum ScanState {
        HASHING, LOCAL_SCANNING
    }

    private static final SecurityState INSTANCE = new SecurityState();

    private volatile int currentAppNumber;
    private volatile int totalNumApps;
    private volatile ScanState scanState;

    public static SecurityState getInstance() {
        return INSTANCE;
    }

    public void setCurrentAppNumber(int currentAppNumber) {
        this.currentAppNumber = currentAppNumber;
    }

    public void setTotalNumApps(int totalNumApps) {
        this.totalNumApps = totalNumApps;
    }

    public int getTotalNumApps() {
        return totalNumApps;
    }

    public void setScanState(ScanState scanState) {
        this.scanState = scanState;
    }

    /** A new scan starts counting apps from the first. */
    public void startProgress() {
        currentAppNumber = 0;
    }
}
