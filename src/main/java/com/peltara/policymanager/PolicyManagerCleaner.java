package com.peltara.policymanager;

import android.content.Context;

import com.peltara.androidcommons.util.SystemUtils;

import java.io.File;

/**
 * Forgets the installed policy: its file, its version and the download state.
 */
public class PolicyManagerCleaner {
    private final Context context;

    public PolicyManagerCleaner(Context context) {
        this.context = context;
    }

    public void clean() {
        new File(SystemUtils.getInstance().dataPathDirectory(context), "Policy.FLX").delete();
        for (String preferences : new String[] {"PolicyDownloader", "PolicyManagerProvider", "PolicyVersionStore"}) {
            context.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().clear().apply();
        }
    }
}
