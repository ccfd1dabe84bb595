/*
 * Offers two operations that span all queues: closing and deleting the rest client database, and
 * scheduling the periodic background task that processes every queue.
 */
package com.peltara.persistentqueue;

import android.content.Context;

import com.peltara.acron.scheduler.task.TaskInfo;
import com.peltara.androidcommons.util.DbUtils;
import com.peltara.persistentqueue.internal.QueueProcessingScheduler;
import com.peltara.persistentqueue.internal.db.RestClientDbOpenHelper;

import javax.inject.Inject;

public class PersistentRestRequestQueueHelper {

    public final QueueProcessingScheduler scheduler;
    public final QueueContext queueContext;

    /**
     * Closes and deletes the DB related to Rest Client Library from the device.
     */
    public void clearPersistentQueueDb() {
        // The shared open helper is closed before the file is deleted, so no open connection still
        // refers to rest_client.db.
        RestClientDbOpenHelper.getInstance(queueContext.context).close();
        DbUtils.deleteDb(queueContext.context, "rest_client.db");
    }

    /**
     * This method will start queue processing for ALL queues in the background.
     */
    public void startAllQueueProcessingInBackground() {
        TaskInfo taskInfo = QueueProcessingScheduler.periodicTaskInfo;
        // Schedules the same static periodic task info on each call, through the scheduler's task
        // scheduler accessor.
        scheduler.taskSchedulerAccessor.get().schedule(taskInfo);
    }

    /**
     * Builds its own scheduler and queue context from the injected Context.
     */
    @Inject
    public PersistentRestRequestQueueHelper(Context context) {
        this(new QueueProcessingScheduler(context),
                new QueueContext(context));
    }

    public PersistentRestRequestQueueHelper(QueueProcessingScheduler scheduler,
                                     QueueContext queueContext) {
        this.scheduler = scheduler;
        this.queueContext = queueContext;
    }
}
