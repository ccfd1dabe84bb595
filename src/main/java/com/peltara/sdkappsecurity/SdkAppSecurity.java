package com.peltara.sdkappsecurity;

import com.peltara.sdkappsecurity.internal.SdkAppSecurityStarter;

/**
 * The app-security module: scans installed apps after the core start and on each install, and
 * tells the listener of malicious apps and files.
 */
public final class SdkAppSecurity {
    public static volatile SdkAppSecurityListener sSdkAppSecurityListener;

    private SdkAppSecurity() {
    }

    public static void initializeWithConfig(SdkAppSecurityConfig config, SdkAppSecurityListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        sSdkAppSecurityListener = listener;
        SdkAppSecurityStarter.INSTANCE.initialize();
    }
}
