package com.peltara.workmanagercore.internal.persistence;

import android.content.SharedPreferences;

/**
 * Execution info in preferences: keys "&lt;tag&gt;.last_execution" and "&lt;tag&gt;.execution_count".
 */
public class SharedPreferenceTaskExecutionInfoStore implements TaskExecutionInfoStore {
    private static final String LAST = ".last_execution";
    private static final String COUNT = ".execution_count";
    private final SharedPreferences preferences;

    public SharedPreferenceTaskExecutionInfoStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public long getLastExecutionTimestamp(String tag) {
        return preferences.getLong(tag + LAST, 0L);
    }

    public void updateLastExecutionTimestamp(String tag, long timestamp) {
        preferences.edit().putLong(tag + LAST, timestamp).apply();
    }

    public int getExecutionCount(String tag) {
        return preferences.getInt(tag + COUNT, 0);
    }

    public void incrementExecutionCount(String tag) {
        preferences.edit().putInt(tag + COUNT, getExecutionCount(tag) + 1).apply();
    }

    @Override
    public void resetExecutionCount(String tag) {
        preferences.edit().remove(tag + COUNT).apply();
    }

    @Override
    public void remove(String tag) {
        preferences.edit().remove(tag + LAST).remove(tag + COUNT).apply();
    }

    @Override
    public void clearStore() {
        preferences.edit().clear().apply();
    }
}
