package com.peltara.pingcheckin;

/**
 * The result of a ping check-in: whether the server no longer knows this device.
 */
public final class CheckinResult {
    private final boolean disassociated;

    public CheckinResult(boolean disassociated) {
        this.disassociated = disassociated;
    }

    public boolean wasDisassociated() {
        return disassociated;
    }
}
