package com.peltara.androidcommons.intent;

import android.content.Context;
import android.content.Intent;

/**
 * Makes intents for the app's own components.
 */
public class IntentFactory {
    private final Context context;

    public IntentFactory(Context context) {
        this.context = context;
    }

    public Intent createServiceIntent(Class<?> serviceClass) {
        return new Intent(context, serviceClass);
    }

    public Intent createServiceIntent(Class<?> serviceClass, String action) {
        return new Intent(context, serviceClass).setAction(action);
    }
}
