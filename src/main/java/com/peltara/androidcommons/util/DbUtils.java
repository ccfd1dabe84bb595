package com.peltara.androidcommons.util;

import android.content.Context;

public final class DbUtils {
    private DbUtils() {
    }

    /** Whether the app has a database file of this name. */
    public static boolean checkDataBaseExists(Context context, String name) {
        return context.getDatabasePath(name).exists();
    }

    /** Deletes the named database with its journal files. */
    public static boolean deleteDb(Context context, String name) {
        return context.deleteDatabase(name);
    }
}
