package com.peltara.newsroom.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The newsroom's own settings, such as the OS version its library profiles were taken on.
 */
public class NewsroomPrefs {
    public final SharedPreferences sharedPreferences;

    public NewsroomPrefs(Context context) {
        sharedPreferences = context.getSharedPreferences("newsroom", Context.MODE_PRIVATE);
    }

    public void storeOsVersion(int sdkVersion) {
        sharedPreferences.edit().putInt("stored_os_version", sdkVersion).apply();
    }

    public void clear() {
        sharedPreferences.edit().clear().apply();
    }
}
