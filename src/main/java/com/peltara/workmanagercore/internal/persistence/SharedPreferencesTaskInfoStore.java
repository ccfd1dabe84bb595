package com.peltara.workmanagercore.internal.persistence;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.androidcrypt.secureprefs.SecureSharedPreferences;

/**
 * Task infos as JSON, encrypted through the secure preferences over the same file.
 */
public class SharedPreferencesTaskInfoStore implements TaskInfoStore {
    private final SharedPreferences preferences;
    private final Gson gson;
    private final SecureSharedPreferences securePreferences;

    public SharedPreferencesTaskInfoStore(SharedPreferences preferences, Gson gson,
                                          SecureSharedPreferences securePreferences) {
        this.preferences = preferences;
        this.gson = gson;
        this.securePreferences = securePreferences;
    }

    @Override
    public void save(String tag, TaskInfo taskInfo) {
        securePreferences.putString(tag, gson.toJson(taskInfo));
    }

    /** Null when nothing is stored or the stored value cannot be read. */
    @Override
    public TaskInfo get(String tag) {
        try {
            String json = securePreferences.getString(tag);
            return json == null ? null : gson.fromJson(json, TaskInfo.class);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void remove(String tag) {
        securePreferences.remove(tag);
    }

    @Override
    public void clearStore() {
        securePreferences.clear();
    }
}
