package com.peltara.acquisition;

import android.content.Context;

import com.peltara.androidcommons.util.DbUtils;

/**
 * Deletes binary acquisition's database.
 */
public class AcquisitionCleaner {
    private final Context context;

    public AcquisitionCleaner(Context context) {
        this.context = context;
    }

    public void deleteDb() {
        DbUtils.deleteDb(context, "acquisition.db");
    }
}
