package com.peltara.policymanager.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.BuildInfo;
import com.peltara.commonplatform.Components;

/**
 * Remembers the app version code for which the bundled policy was last extracted.
 */
public class VersionStore {
    public final BuildInfo buildInfo;
    public final SharedPreferences preferences;

    public VersionStore(Context context) {
        buildInfo = Components.from(AndroidCommonsComponent.class).buildInfo();
        preferences = context.getSharedPreferences("PolicyVersionStore", Context.MODE_PRIVATE);
    }

    public void refresh() {
        preferences.edit().putInt("updated_app_version", buildInfo.getVersionCode()).apply();
    }
}
