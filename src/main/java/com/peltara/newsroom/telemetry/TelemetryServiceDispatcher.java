package com.peltara.newsroom.telemetry;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.peltara.persistentqueue.PersistentRestRequestQueueHelper;

/**
 * Sends the queued telemetry requests when started, then stops. It is declared disabled; the SDK
 * enables it with its background services.
 */
public class TelemetryServiceDispatcher extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new PersistentRestRequestQueueHelper(this).startAllQueueProcessingInBackground();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
