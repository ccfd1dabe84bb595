package androidx.core.app;

import android.content.Context;
import android.content.Intent;

/**
 * Enqueues work for a {@link JobIntentService}; each service class gets its own job id.
 */
public class LookoutJobIntentServiceEnqueuer {
    public final Context context;

    public LookoutJobIntentServiceEnqueuer(Context context) {
        this.context = context;
    }

    public void enqueueWork(Class<?> service, Intent work) {
        JobIntentService.enqueueWork(context, service, service.getName().hashCode(), work);
    }
}
