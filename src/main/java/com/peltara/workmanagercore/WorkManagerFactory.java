package com.peltara.workmanagercore;

import android.content.Context;

import androidx.work.WorkManager;

/**
 * Gives the app's WorkManager.
 */
public class WorkManagerFactory {
    private final Context context;

    public WorkManagerFactory(Context context) {
        this.context = context;
    }

    public WorkManager get() {
        return WorkManager.getInstance(context);
    }
}
