package com.peltara.sdkappsecurity.internal;

import com.peltara.sdkappsecurity.SdkAppSecurity;
import com.peltara.sdkappsecurity.SdkAppSecurityListener;
import com.peltara.sdkappsecurity.SdkAppSecurityStatus;

/**
 * Holds the app's listener once the module has started; until then detections reach no one.
 */
public class ThreatListenerHolder {
    private static volatile SdkAppSecurityListener registered;

    /** Takes the listener the app gave SdkAppSecurity. */
    public void register() {
        registered = SdkAppSecurity.sSdkAppSecurityListener;
    }

    public ListenerWrapper getListenerWrapper() {
        return new ListenerWrapper(registered);
    }

    /** The registered listener; calls are dropped while there is none. */
    public static final class ListenerWrapper {
        public final SdkAppSecurityListener listener;

        ListenerWrapper(SdkAppSecurityListener registered) {
            listener = registered != null ? registered : new SdkAppSecurityListener() {
                @Override
                public void onMaliciousAppDetected(SdkAppSecurityStatus.App app) {
                }

                @Override
                public void onMaliciousAppRemoved(SdkAppSecurityStatus.App app) {
                }

                @Override
                public void onMaliciousFileDetected(SdkAppSecurityStatus.File file) {
                }

                @Override
                public void onMaliciousFileRemoved(SdkAppSecurityStatus.File file) {
                }
            };
        }

        public void onMaliciousFileDetected(SdkAppSecurityStatus.File file) {
            listener.onMaliciousFileDetected(file);
        }

        public void onMaliciousAppDetected(SdkAppSecurityStatus.App app) {
            listener.onMaliciousAppDetected(app);
        }
    }
}
