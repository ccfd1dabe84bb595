package com.peltara.androidcommons.util;

import android.os.Build;

/**
 * Comparisons against the running SDK level.
 */
public class AndroidVersionUtils {
    public boolean isVersionAndAbove(int version) {
        return Build.VERSION.SDK_INT >= version;
    }

    public boolean isVersionBelow(int version) {
        return Build.VERSION.SDK_INT < version;
    }

    public boolean isPreLollipop() {
        return isVersionBelow(Build.VERSION_CODES.LOLLIPOP);
    }

    public boolean isLollipopAndAbove() {
        return isVersionAndAbove(Build.VERSION_CODES.LOLLIPOP);
    }

    public boolean isNougatAndAbove() {
        return isVersionAndAbove(Build.VERSION_CODES.N);
    }

    public boolean isOreoAndAbove() {
        return isVersionAndAbove(Build.VERSION_CODES.O);
    }

    public boolean isPieAndAbove() {
        return isVersionAndAbove(Build.VERSION_CODES.P);
    }

    public boolean isAboveR() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.R;
    }
}
