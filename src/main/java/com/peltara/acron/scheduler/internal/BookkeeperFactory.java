package com.peltara.acron.scheduler.internal;

import android.content.Context;

import com.peltara.acron.scheduler.AcronOptions;

/**
 * Creates the bookkeeper that times tasks with alarms.
 */
public final class BookkeeperFactory {
    private BookkeeperFactory() {
    }

    public static TaskBookkeeper create(AcronOptions schedulerConfig, Context context) {
        return new TaskBookkeeper(context, new AlarmHelper());
    }
}
