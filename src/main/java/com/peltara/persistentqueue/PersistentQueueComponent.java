package com.peltara.persistentqueue;

import com.peltara.persistentqueue.internal.listener.PersistentQueueEventListenerMap;

public interface PersistentQueueComponent {
    PersistentQueueRequestHandlerGroup providesRequestHandlerGroup();

    PersistentQueueEventListenerMap providesPersistentQueueEventListenerMap();
}
