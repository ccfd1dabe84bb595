package com.peltara.persistentqueue;

import android.content.Context;

import com.google.gson.Gson;
import com.peltara.androidcommons.util.ThreadUtils;
import com.peltara.commonplatform.Components;
import com.peltara.persistentqueue.internal.QueueProcessingScheduler;
import com.peltara.persistentqueue.internal.db.RequestDao;
import com.peltara.persistentqueue.internal.db.model.PersistentRequest;
import com.peltara.persistentqueue.internal.db.model.PersistentRequestInfo;
import com.peltara.persistentqueue.internal.listener.PersistentQueueEventListenerMap;
import com.peltara.persistentqueue.internal.serialize.Serializer;
import com.peltara.persistentqueue.internal.serialize.gson.GsonSerializer;
import com.peltara.restclient.LookoutRestException;
import com.peltara.restclient.LookoutRestRequest;

import java.util.List;

/**
 * Persists LookoutRestRequests as JSON under queueName and schedules processing for that queue.
 */
public class PersistentRestRequestQueue {
    public final Serializer serializer;
    public final RequestDao requestDao;
    public final QueueProcessingScheduler scheduler;
    public final ThreadUtils threadUtils;
    public final PersistentQueueEventListenerMap listenerMap;
    public final String queueName;

    public PersistentRestRequestQueue(Context context, String queueName) {
        // The queue and the DAO each get their own GsonSerializer instance.
        this(queueName,
                new GsonSerializer(new Gson()),
                new RequestDao(context,
                        new GsonSerializer(new Gson()),
                        Components.from(PersistentQueueComponent.class).providesRequestHandlerGroup()),
                new QueueProcessingScheduler(context),
                new ThreadUtils(),
                Components.from(PersistentQueueComponent.class).providesPersistentQueueEventListenerMap());
    }

    public PersistentRestRequestQueue(String queueName, GsonSerializer serializer,
                               RequestDao requestDao, QueueProcessingScheduler scheduler,
                               ThreadUtils threadUtils, PersistentQueueEventListenerMap listenerMap) {
        this.queueName = queueName;
        this.serializer = serializer;
        this.requestDao = requestDao;
        this.scheduler = scheduler;
        this.threadUtils = threadUtils;
        this.listenerMap = listenerMap;
    }

    /**
     * Listeners are stored by queue name, so several instances with the same name share them.
     */
    public void addListenerForQueue(PersistentQueueRestEventListener persistentQueueEventListener) {
        listenerMap.registerListener(queueName, persistentQueueEventListener);
    }

    /**
     * Should be called on background thread only, will add the request to queue and trigger processing
     *
     * @param request Request to be queued
     *
     * @return a flag specifying whether request was added to queue successfully
     */
    public boolean add(LookoutRestRequest request) {
        // Throws before any insert when called on the main thread.
        threadUtils.throwExceptionIfOnMainThread();

        // The cast holds because the only constructor that sets serializer accepts a
        // GsonSerializer.
        String serializedRequest = ((GsonSerializer) serializer).gson.toJson(request);
        PersistentRequest persistentRequest = new PersistentRequest(null, queueName, serializedRequest, null,
                0);
        boolean isInserted = requestDao.insertPersistentRequest(persistentRequest);
        // Processing is scheduled only after a successful insert, because a failed insert leaves
        // nothing new to send.
        if (isInserted) {
            processQueue();
        }

        return isInserted;
    }

    @SuppressWarnings("unused")
    public void processQueue() {
        // Process only this queue
        scheduler.queueProcessor.scheduleQueue(queueName, 0);
    }

    /**
     * Should be called on background thread only, will add the request to queue and trigger processing
     * Throws exception if not able to add in queue.
     *
     * @param request Request to be queued
     *
     * @throws LookoutRestException when request cannot be added to queue.
     */
    @SuppressWarnings("unused")
    public void addOrThrow(LookoutRestRequest request) throws LookoutRestException {
        // Inherits add's main-thread check, so it may throw before the insert is attempted.
        boolean isInserted = add(request);
        if (!isInserted) {
            throw new LookoutRestException("Unable to add request to queue");
        }
    }

    /**
     * Clear all the requests from queue
     *
     * @return flag indicating whether operation was successful
     */
    @SuppressWarnings("unused")
    public boolean clearQueue() {
        return requestDao.deleteRequestsForQueueName(queueName);
    }

    /**
     * Get all requests queued in a particular queue
     *
     * @return List of all {@link PersistentRequestInfo} in a queue
     */
    @SuppressWarnings("unused")
    public List<PersistentRequestInfo> getAllRequestFromQueue() {
        // The count and the fetch are separate calls. Rows added in between may be left out of the
        // result.
        long requestCount = requestDao.getNumberOfQueuedRequestsForQueue(queueName);
        // The count becomes the row limit, narrowed to int.
        return requestDao.getPersistentRequestsByQueueNameWithShortInfo(queueName, (int) requestCount);
    }

    /**
     * Get count of requests remaining in a particular queue
     *
     * @return Count of requests queued in a particular queue
     */
    @SuppressWarnings("unused")
    public long getRequestsPendingInQueue(){
        return requestDao.getNumberOfQueuedRequestsForQueue(queueName);
    }

    /**
     * Check whether the persistent queue for provided queue type is empty.
     *
     * @return true if persistent queue does not have any data for the desired event type.
     */
    @SuppressWarnings("unused")
    public boolean isPersistentQueueEmpty() {
        // Empty means the stored row count for this queue is zero.
        return requestDao.getNumberOfQueuedRequestsForQueue(queueName) == 0;
    }
}
