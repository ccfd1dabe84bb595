package com.peltara.persistentqueue.internal.listener;

import com.peltara.persistentqueue.PersistentQueueRestEventListener;
import com.peltara.restclient.LookoutRestRequest;
import com.peltara.restclient.LookoutRestResponse;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners per queue name.
 */
public class PersistentQueueEventListenerMap {
    private final Map<String, List<PersistentQueueRestEventListener>> listeners = new ConcurrentHashMap<>();

    public void registerListener(String queueName, PersistentQueueRestEventListener listener) {
        List<PersistentQueueRestEventListener> list =
                listeners.computeIfAbsent(queueName, name -> new CopyOnWriteArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void onRestEvent(String queueName, LookoutRestRequest request, LookoutRestResponse response) {
        List<PersistentQueueRestEventListener> list = listeners.get(queueName);
        if (list != null) {
            for (PersistentQueueRestEventListener listener : list) {
                listener.onRestEvent(request, response);
            }
        }
    }
}
