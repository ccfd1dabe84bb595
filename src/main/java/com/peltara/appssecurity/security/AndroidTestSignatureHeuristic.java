package com.peltara.appssecurity.security;

import android.os.Build;

/**
 * The assessment of apps signed with the platform's test keys (id 1710). On a device whose own
 * firmware is built with test keys every system app carries them, so the assertion is skipped.
 */
public class AndroidTestSignatureHeuristic {
    public static Boolean skipAssertion;

    public static boolean computeSkipAssertion() {
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }
}
