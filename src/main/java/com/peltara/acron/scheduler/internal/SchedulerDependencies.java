package com.peltara.acron.scheduler.internal;

import android.content.Context;

import com.peltara.acron.scheduler.AcronOptions;

/**
 * What the alarm/database scheduler is built from.
 */
public class SchedulerDependencies {
    private final AcronOptions options;

    public SchedulerDependencies(AcronOptions options) {
        this.options = options;
    }

    public Context getContext() {
        return options.getApplicationContext();
    }

    public AcronOptions getSchedulerConfig() {
        return options;
    }
}
