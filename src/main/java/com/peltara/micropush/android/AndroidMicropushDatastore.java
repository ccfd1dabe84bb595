package com.peltara.micropush.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The micropush state kept on the device, in its own preferences file.
 */
public class AndroidMicropushDatastore {

    private final SharedPreferences preferences;

    public AndroidMicropushDatastore(Context context) {
        preferences = context.getSharedPreferences("micropush_datastore", Context.MODE_PRIVATE);
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
