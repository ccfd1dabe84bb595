package com.peltara.persistentqueue;

import android.content.Context;

public class QueueContext {
    public final Context context;

    public QueueContext(Context context) {
        this.context = context;
    }
}
