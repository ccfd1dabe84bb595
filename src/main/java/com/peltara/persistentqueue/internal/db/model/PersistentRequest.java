package com.peltara.persistentqueue.internal.db.model;

/**
 * One queued request: its row id, queue, serialized LookoutRestRequest (or the file holding it)
 * and how often it was attempted. Guarded by its own monitor.
 */
public class PersistentRequest {
    public Integer id;
    public final String queueName;
    public final String serializedJob;
    public String requestFilePath;
    public int numberOfAttempts;

    public PersistentRequest(Integer id, String queueName, String serializedJob, String requestFilePath,
                             int numberOfAttempts) {
        this.id = id;
        this.queueName = queueName;
        this.serializedJob = serializedJob;
        this.requestFilePath = requestFilePath;
        this.numberOfAttempts = numberOfAttempts;
    }

    public synchronized Integer getId() {
        return id;
    }

    public synchronized void setId(int id) {
        this.id = id;
    }

    public synchronized int getNumberOfAttempts() {
        return numberOfAttempts;
    }

    public synchronized void markAttempt() {
        numberOfAttempts++;
    }

    /** The queue backs off once per failed attempt. */
    public synchronized int getBackoffCount() {
        return numberOfAttempts;
    }

    @Override
    public synchronized String toString() {
        return "PersistentRequest[id=" + id + ", queue=" + queueName + ", attempts=" + numberOfAttempts
                + (requestFilePath != null ? ", file=" + requestFilePath : "") + "]";
    }
}
