package com.peltara.androidcommons.wrappers;

import android.os.SystemClock;

/**
 * Clock and boot time accessor that tests can replace.
 */
public class SystemWrapper {
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * @return wall-clock time of the last boot, in milliseconds
     */
    public long getLastDeviceBootTime() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }
}
