package com.peltara.acron.scheduler;

import android.content.Context;

/**
 * Settings the scheduler is started with.
 */
public class AcronOptions {
    private final Context applicationContext;

    public AcronOptions(Context context) {
        this.applicationContext = context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
