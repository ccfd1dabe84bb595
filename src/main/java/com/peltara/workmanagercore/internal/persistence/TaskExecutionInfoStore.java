package com.peltara.workmanagercore.internal.persistence;

/**
 * When and how often each task ran, by tag.
 */
public interface TaskExecutionInfoStore {
    long getLastExecutionTimestamp(String tag);

    void resetExecutionCount(String tag);

    void remove(String tag);

    void clearStore();
}
