package com.peltara.androidcommons.util;

import android.content.Context;

public final class DbUtils {
    private DbUtils() {
    }

    /** Deletes the named database with its journal files. */
    public static boolean deleteDb(Context context, String name) {
        return context.deleteDatabase(name);
    }
}
