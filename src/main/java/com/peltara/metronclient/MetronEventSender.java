package com.peltara.metronclient;

import android.content.Context;

import com.peltara.commonplatform.Components;
import com.peltara.persistentqueue.PersistentQueueRestEventListener;
import com.peltara.persistentqueue.PersistentRestRequestQueue;
import com.peltara.restclient.ContentType;
import com.peltara.restclient.HttpMethod;
import com.peltara.restclient.LookoutRestClientComponent;
import com.peltara.restclient.LookoutRestException;
import com.peltara.restclient.LookoutRestRequest;
import com.peltara.restclient.LookoutRestResponse;
import com.peltara.restclient.rate.RateLimitException;
import com.squareup.wire.Message;

import java.util.Collection;
import java.util.UUID;

/**
 * Sends telemetry messages to the metron service: each message is encoded and queued in the
 * persistent "metron" queue, which posts it to {metron}/v1/events/{MessageType} when the network
 * and the server allow. Must be called off the main thread.
 */
public class MetronEventSender implements PersistentQueueRestEventListener {
    public static final String QUEUE_NAME = "metron";
    public static final String SERVICE_NAME = "metron";

    public final PersistentRestRequestQueue queue;
    public final Collection<MetronRestEventListener> listeners;

    public MetronEventSender(Context context, Collection<MetronRestEventListener> listeners) {
        this(new PersistentRestRequestQueue(context, QUEUE_NAME), listeners);
    }

    public MetronEventSender(PersistentRestRequestQueue queue, Collection<MetronRestEventListener> listeners) {
        this.queue = queue;
        this.listeners = listeners;
        queue.addListenerForQueue(this);
        for (MetronRestEventListener listener : listeners) {
            listener.setMetronEventSender(this);
        }
    }

    /**
     * @return whether the message was queued
     */
    public boolean send(Message message) {
        String eventName = message.getClass().getSimpleName();
        for (MetronRestEventListener listener : listeners) {
            listener.onRequestAttempt(eventName);
        }
        LookoutRestRequest request = new LookoutRestRequest.Builder(SERVICE_NAME, HttpMethod.POST, ContentType.PROTOBUF)
                .path("/v1/events/" + eventName)
                .event(eventName)
                .eventGuid(UUID.randomUUID().toString())
                .body(message.toByteArray())
                .build();
        return queue.add(request);
    }

    /**
     * Posts the message at once, past the persistent queue: nothing is kept for a retry if it fails.
     *
     * @return whether the server took the message
     */
    public boolean sendImmediateUnsafe(Message message) {
        String eventName = message.getClass().getSimpleName();
        LookoutRestRequest request = new LookoutRestRequest.Builder(SERVICE_NAME, HttpMethod.POST, ContentType.PROTOBUF)
                .path("/v1/events/" + eventName)
                .event(eventName)
                .eventGuid(UUID.randomUUID().toString())
                .body(message.toByteArray())
                .build();
        try {
            LookoutRestResponse response = Components.from(LookoutRestClientComponent.class)
                    .lookoutRestClientFactory().getRestClient().dispatchRequest(request);
            onRestEvent(request, response);
            return response.getHttpStatusCode() / 100 == 2;
        } catch (LookoutRestException | RateLimitException e) {
            return false;
        }
    }

    /** Drops every queued telemetry event. */
    public void clear() {
        queue.clearQueue();
    }

    @Override
    public void onRestEvent(LookoutRestRequest request, LookoutRestResponse response) {
        MetronRestEvent event = new MetronRestEvent(request, response);
        for (MetronRestEventListener listener : listeners) {
            listener.onRestEvent(event);
        }
    }
}
