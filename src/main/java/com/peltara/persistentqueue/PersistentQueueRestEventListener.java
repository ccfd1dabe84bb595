package com.peltara.persistentqueue;

import com.peltara.restclient.LookoutRestRequest;
import com.peltara.restclient.LookoutRestResponse;

/**
 * Hears each queued request that got an answer below 500, after it left the queue.
 */
public interface PersistentQueueRestEventListener {
    void onRestEvent(LookoutRestRequest request, LookoutRestResponse response);
}
