package com.peltara.safewifi.internal;

import android.os.Handler;

import com.peltara.safewifi.SafeWifiListener;
import com.peltara.safewifi.SafeWifiStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The SafeWifi listeners of the process; callers lock the registry instance around changes.
 */
public final class ListenerRegistry {
    public static final Set<SafeWifiListener> listeners = new LinkedHashSet<>();

    /**
     * Posts a probe result to a snapshot of the listeners on the handler's thread.
     */
    public static final class ProbeResultNotifier implements SafeWifiListener {
        public final List<SafeWifiListener> listeners;
        public final Handler handler;

        public ProbeResultNotifier(Collection<SafeWifiListener> listeners, Handler handler) {
            this.listeners = new ArrayList<>(listeners);
            this.handler = handler;
        }

        @Override
        public void onNetworkProbeComplete(final SafeWifiStatus status) {
            for (final SafeWifiListener listener : listeners) {
                handler.post(() -> listener.onNetworkProbeComplete(status));
            }
        }
    }
}
