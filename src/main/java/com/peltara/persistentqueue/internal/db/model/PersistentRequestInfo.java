package com.peltara.persistentqueue.internal.db.model;

public class PersistentRequestInfo {
    public final String eventName;
    public final int serializedLength;

    public PersistentRequestInfo(String eventName, int serializedLength) {
        this.eventName = eventName;
        this.serializedLength = serializedLength;
    }
}
