package com.peltara.policymanager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the version (timestamp) of the installed security policy.
 */
public class PolicyManagerProvider {
    private static final String VERSION = "security_v3_policy_version";
    private final SharedPreferences preferences;

    public PolicyManagerProvider(Context context) {
        preferences = context.getSharedPreferences("PolicyManagerProvider", Context.MODE_PRIVATE);
    }

    public long getSecurityV3PolicyVersion() {
        return preferences.getLong(VERSION, 0);
    }

    public void setSecurityV3PolicyVersion(long version) {
        preferences.edit().putLong(VERSION, version).apply();
    }
}
