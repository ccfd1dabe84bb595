package com.peltara.acron.scheduler.task;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Extras handed to a task's executor. Values are kept as text, so they survive storage and the
 * WorkManager input data unchanged.
 */
public class TaskExtra {
    private final Map<String, String> values = new TreeMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return values.get(key);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, String.valueOf(value));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = values.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void putInt(String key, int value) {
        values.put(key, String.valueOf(value));
    }

    public int getInt(String key, int defaultValue) {
        String value = values.get(key);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TaskExtra && values.equals(((TaskExtra) o).values);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(values);
    }
}
