package com.peltara.rootdetectioncore.internal;

import com.peltara.rootdetectioncore.RootDetectionListener;
import com.peltara.rootdetectioncore.RootDetectionStatus;
import com.peltara.threatcore.IThreatData;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The listeners registered with RootDetection, shared by every publisher: getListener() hands each
 * callback to all of them.
 */
public final class RootDetectionListenerWrapper {
    private static final Set<RootDetectionListener> LISTENERS = new CopyOnWriteArraySet<>();

    private static final RootDetectionListener FAN_OUT = new RootDetectionListener() {
        @Override
        public void onPublish(RootDetectionStatus status) {
            for (RootDetectionListener listener : LISTENERS) {
                listener.onPublish(status);
            }
        }

        @Override
        public void onThreatStateChange(IThreatData threat) {
            for (RootDetectionListener listener : LISTENERS) {
                listener.onThreatStateChange(threat);
            }
        }
    };

    public static void register(RootDetectionListener listener) {
        if (listener != null) {
            LISTENERS.add(listener);
        }
    }

    public static void unregister(RootDetectionListener listener) {
        if (listener != null) {
            LISTENERS.remove(listener);
        }
    }

    public RootDetectionListener getListener() {
        return FAN_OUT;
    }
}
