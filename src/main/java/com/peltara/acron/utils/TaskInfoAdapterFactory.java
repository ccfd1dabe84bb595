package com.peltara.acron.utils;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.peltara.acron.scheduler.task.TaskInfo;

/**
 * Gson support for storing task infos: a task info is written field by field, extras included.
 */
public final class TaskInfoAdapterFactory {
    private TaskInfoAdapterFactory() {
    }

    public static TypeAdapterFactory create() {
        return new TypeAdapterFactory() {
            @Override
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                return TaskInfo.class.isAssignableFrom(type.getRawType())
                        ? gson.getDelegateAdapter(this, type).nullSafe() : null;
            }
        };
    }
}
