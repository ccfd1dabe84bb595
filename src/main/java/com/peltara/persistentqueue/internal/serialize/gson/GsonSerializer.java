package com.peltara.persistentqueue.internal.serialize.gson;

import com.google.gson.Gson;
import com.peltara.persistentqueue.internal.serialize.Serializer;

public class GsonSerializer implements Serializer {
    public final Gson gson;

    public GsonSerializer(Gson gson) {
        this.gson = gson;
    }
}
