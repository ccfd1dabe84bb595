package com.peltara.riskyconfig.internal;

import com.peltara.riskyconfig.RiskyConfigListener;
import com.peltara.riskyconfig.RiskyConfigStatus;
import com.peltara.threatcore.IThreatData;

/**
 * Holds the listener given to RiskyConfigSender.start in a static field, so that executors made
 * by the task scheduler reach it. An instance hands out a listener that forwards to the one held
 * when it is called; nothing is told while none is held.
 */
public final class ListenerHolder {
    public static volatile RiskyConfigListener listener;

    public RiskyConfigListener getListener() {
        return new RiskyConfigListener() {
            @Override
            public void onNotify(RiskyConfigStatus status) {
                RiskyConfigListener current = listener;
                if (current != null) {
                    current.onNotify(status);
                }
            }

            @Override
            public void onThreatStateChanged(IThreatData threat) {
                RiskyConfigListener current = listener;
                if (current != null) {
                    current.onThreatStateChanged(threat);
                }
            }
        };
    }
}
