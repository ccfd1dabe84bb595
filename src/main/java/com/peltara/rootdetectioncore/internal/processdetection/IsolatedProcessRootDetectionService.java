package com.peltara.rootdetectioncore.internal.processdetection;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Runs in an isolated process (see the manifest), where the mounts a root kit hides from apps are
 * still listed: scan returns the mount lines that name Magisk, or null when there are none. The
 * extended scan also reads mountinfo.
 */
public class IsolatedProcessRootDetectionService extends Service {
    private static final char[] MAGISK_MARKER = {'m', 'a', 'g', 'i', 's', 'k'};
    private static final String[] MOUNTS = {"/proc/self/mounts", "/proc/self/mountinfo"};

    private final RemoteCallbackList<IsolatedProcessLogCallback> callbacks = new RemoteCallbackList<>();

    private final IsolatedProcessService.Stub binder = new IsolatedProcessService.Stub() {
        @Override
        public String scan(boolean extended) {
            StringBuilder evidence = new StringBuilder();
            String marker = new String(MAGISK_MARKER);
            for (int i = 0; i < (extended ? MOUNTS.length : 1); i++) {
                try (BufferedReader reader = new BufferedReader(new FileReader(MOUNTS[i]))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.toLowerCase(Locale.ROOT).contains(marker)) {
                            evidence.append(line).append('\n');
                        }
                    }
                } catch (IOException e) {
                    log("[root-detection] cannot read " + MOUNTS[i] + ": " + e.getMessage(), Log.WARN);
                }
            }
            return evidence.length() == 0 ? null : evidence.toString();
        }

        @Override
        public void registerLogCallback(IsolatedProcessLogCallback callback) {
            if (callback != null) {
                callbacks.register(callback);
            }
        }

        @Override
        public void unregisterLogCallback(IsolatedProcessLogCallback callback) {
            if (callback != null) {
                callbacks.unregister(callback);
            }
        }
    };

    private void log(String message, int level) {
        synchronized (callbacks) {
            int count = callbacks.beginBroadcast();
            try {
                for (int i = 0; i < count; i++) {
                    try {
                        callbacks.getBroadcastItem(i).log(message, level);
                    } catch (RemoteException e) {
                        // the caller went away; RemoteCallbackList drops it
                    }
                }
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
