package com.peltara.androidcommons.util;

import android.os.Build;
import android.os.Environment;

/**
 * The all-files access permission (MANAGE_EXTERNAL_STORAGE) of Android R and later.
 */
public class ManageExternalStorageUtil {
    public static final String MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";

    public boolean isExternalStorageManager() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager();
    }
}
