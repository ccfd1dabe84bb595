package com.peltara.micropushcommandcore;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.peltara.commonplatform.Components;
import com.peltara.threatsynccore.ThreatSyncComponent;

/**
 * Fetches the latest commands (the device's threat records) off the main thread, then stops. It
 * is declared disabled; the SDK enables it with its background services.
 */
public class MicropushCommandFetcherService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(() -> {
            try {
                Components.from(ThreatSyncComponent.class).providesThreatPollManager().fetchLatestMicropushCommands();
            } finally {
                stopSelf(startId);
            }
        }, "MicropushCommandFetcher").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
