package com.peltara.androidcommons.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One private shared-preferences file, by name.
 */
public class SharedPrefsSource {
    public final Context context;
    public final String name;

    public SharedPrefsSource(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public SharedPreferences getSharedPrefs() {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor getSharedPrefsEditor() {
        return getSharedPrefs().edit();
    }
}
