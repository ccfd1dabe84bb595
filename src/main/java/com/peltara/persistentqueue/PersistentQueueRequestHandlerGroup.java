package com.peltara.persistentqueue;

public interface PersistentQueueRequestHandlerGroup {
    /** Whether a queued request whose file can't be read is dropped after repeated attempts. */
    boolean shouldDropBlockingRequest();
}
