package com.peltara.commonsecurity.runtime;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The debug screen's runtime settings: feature switches (on unless switched off) and the policy
 * version wished for.
 */
public class RuntimeConfigDataStore {
    public enum FEATURE_TYPE {
        OTA,
        CLOUD_SCAN,
        WHITE_LIST
    }

    private static final String DESIRED_POLICY_VERSION = "desired_policy_version";
    private final SharedPreferences preferences;

    public RuntimeConfigDataStore(Context context) {
        preferences = context.getSharedPreferences("RuntimeConfigDataStore", Context.MODE_PRIVATE);
    }

    public long getDesiredPolicyVersion() {
        return preferences.getLong(DESIRED_POLICY_VERSION, 0);
    }

    public void setDesiredPolicyVersion(long version) {
        preferences.edit().putLong(DESIRED_POLICY_VERSION, version).apply();
    }

    public boolean isFeatureEnabled(FEATURE_TYPE type) {
        return preferences.getBoolean(type.name(), true);
    }

    public void enableFeature(FEATURE_TYPE type) {
        preferences.edit().putBoolean(type.name(), true).apply();
    }

    public void disableFeature(FEATURE_TYPE type) {
        preferences.edit().putBoolean(type.name(), false).apply();
    }

    public void reset() {
        preferences.edit().clear().apply();
    }
}
