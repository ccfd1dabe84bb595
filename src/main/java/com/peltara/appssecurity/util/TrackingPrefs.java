/*
 * Writes values under fixed keys into the app's default shared preferences, getting the
 * application Context from the AndroidComponent found through Components each time a value is
 * saved.
 */
package com.peltara.appssecurity.util;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.shaded.slf4j.LoggerFactory;

public final class TrackingPrefs {
    public final static int DEFAULT_VALUE = 0;

    static {
        // logger is created at class load but not kept
        LoggerFactory.getLogger(TrackingPrefs.class);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * failed write is not reported to the caller.
     */
    public static void saveTdKey2(int tdKey2) {
        Context appCtx = Components.from(AndroidComponent.class).context();
        PreferenceManager.getDefaultSharedPreferences(appCtx).edit()
                .putInt("at_td_key_2", tdKey2).apply();
    }

    /**
     * Stores a long under its own key, separate from the int saved by saveTdKey2. It is committed
     * with apply(), so the call does not block.
     */
    public static void saveTlsKey(long tlsKey) {
        Context appCtx = Components.from(AndroidComponent.class).context();
        PreferenceManager.getDefaultSharedPreferences(appCtx).edit()
                .putLong("at_tls_key", tlsKey).apply();
    }
}
