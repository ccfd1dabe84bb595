/*
 * Stores queued REST requests as rows of the persisted_requests table, one row per request, each
 * tagged with a queue name and an attempt count. insertPersistentRequest first evicts the oldest
 * row of the queue when the queue is full or disk is low. It then builds the row with
 * toContentValues for short jobs, or with toContentValuesWithFile for long ones, which writes the
 * job to a file and stores the file's path instead. The read methods tell the two forms apart by
 * whether the job column starts with the canonical path of the files directory, and load the file
 * contents when it does. deleteRequestById removes both the row and any job file, and a static
 * fair semaphore with one permit is offered so callers can serialize their own multi-step DB work.
 */
package com.peltara.persistentqueue.internal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.peltara.androidcommons.util.FileUtils;
import com.peltara.persistentqueue.PersistentQueueRequestHandlerGroup;
import com.peltara.persistentqueue.internal.db.model.PersistentRequest;
import com.peltara.persistentqueue.internal.db.model.PersistentRequestInfo;
import com.peltara.persistentqueue.internal.serialize.Serializer;
import com.peltara.persistentqueue.internal.serialize.gson.GsonSerializer;
import com.peltara.restclient.LookoutRestRequest;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * Data access object to the {@link RestClientDbOpenHelper}. Handles CRUD operations for {@link PersistentRequest}s
 */
public class RequestDao {
    /**
     * One permit makes the semaphore below act as a mutual-exclusion lock.
     */
    public static final int SEMAPHORE_PERMIT_SIZE = 1;
    /**
     * Fair ordering hands the permit to waiting threads in arrival order. Nothing in this class
     * acquires it; callers take it through getSemaphore around their own critical sections.
     */
    public static final Semaphore requestSemaphore = new Semaphore(SEMAPHORE_PERMIT_SIZE, true);
    public static final Logger logger = LoggerFactory.getLogger(RequestDao.class);

    public final RestClientDbOpenHelper dbHelper;
    /**
     * Base directory for oversized job files, which go in its pq subdirectory; the read methods
     * match stored paths against this directory's canonical path.
     */
    public final File requestFileDir;
    public final GsonSerializer serializer;
    /**
     * Consulted when a stored job file can't be read, to decide whether that row counts a failed
     * attempt and may be dropped.
     */
    public final PersistentQueueRequestHandlerGroup handlerGroup;

    public static int getMaxRequestQueueSize() {
        // Per-queue cap that insertPersistentRequest compares the current row count against to
        // trigger eviction.
        return maxQueueSize;
    }

    public static int getSemaphorePermitSize() {
        return SEMAPHORE_PERMIT_SIZE;
    }

    /** 
     * A semaphore that can be used by clients to lock the DB when reading or writing data to it. In some cases, clients
     * will want to ensure that no other thread is modifying the DB while executing critical sections of code.
     * @return semaphore.
     */
    public static Semaphore getSemaphore() {
        return requestSemaphore;
    }

    /**
     * @param context Context this DAO lives in.
     * @param serializer JSON serializer for {@link PersistentRequest}
     * @param handlerGroup handler group for callback info
     */
    public RequestDao(Context context, GsonSerializer serializer, PersistentQueueRequestHandlerGroup handlerGroup) {
        // Uses the process-wide helper singleton and the app's internal files directory as the
        // base for job files.
        this(RestClientDbOpenHelper.getInstance(context), context.getFilesDir(), serializer, handlerGroup);
    }

    public RequestDao(RestClientDbOpenHelper dbHelper, File filesDir, GsonSerializer serializer, PersistentQueueRequestHandlerGroup handlerGroup) {
        this.dbHelper = dbHelper;
        this.requestFileDir = filesDir;
        this.serializer = serializer;
        this.handlerGroup = handlerGroup;
    }

    private static final String DB_TABLE = "persisted_requests";

    /**
     * Compared with String.length(), so the limit counts characters, not bytes; a job of 256001
     * characters is written to a file, one of 256000 stays inline.
     */
    private static final int MaxRequestSize = 256000; //The max length of a serialized LookoutRestRequest. Longer ones will be saved in a file instead of DB.

    private static final String UNIQUE_ID_COLUMN = "_id";
    private static final String QUEUE_NAME_COLUMN = "queue";
    private static final String REQUEST_DATA_COLUMN = "job";
    private static final String REQUEST_RESULT_COLUMN = "send_result_on_bus";
    private static final String REQUEST_NUMBER_OF_ATTEMPTS_COLUMN = "number_of_attempts";

    /**
     * Projection for the queue queries; the getColumnIndex lookups in the read methods depend on
     * these names being present.
     */
    public static final String[] columnNames = { 
        UNIQUE_ID_COLUMN, 
        QUEUE_NAME_COLUMN, 
        REQUEST_DATA_COLUMN,
        REQUEST_RESULT_COLUMN,
        REQUEST_NUMBER_OF_ATTEMPTS_COLUMN
    };

    /**
     * Builds the row for a job stored inline: the job string itself goes in the job column, the
     * result flag is always 0, and the attempt count is read under the request's monitor, as every
     * other read of it in this class is.
     */
    public static ContentValues toContentValues(final PersistentRequest request) {
        final ContentValues values = new ContentValues();
        values.put(REQUEST_DATA_COLUMN, request.serializedJob);
        values.put(QUEUE_NAME_COLUMN, request.queueName);
        values.put(REQUEST_RESULT_COLUMN, 0);
        int numberOfAttempts;
        synchronized (request) {
            numberOfAttempts = request.numberOfAttempts;
        }
        values.put(REQUEST_NUMBER_OF_ATTEMPTS_COLUMN, numberOfAttempts);
        return values;
    }
    
    /**
     * Builds the row for an oversized job by writing the job to a new UUID-named file under
     * requestFileDir/pq and storing that file's canonical path in the job column. Returns null if
     * the directory can't be created or writing fails, which makes insertPersistentRequest return
     * false without inserting anything.
     */
    public final ContentValues toContentValuesWithFile(final PersistentRequest request) {
        final ContentValues values = new ContentValues();
        try {
            File requestStorageSubDir = new File(requestFileDir, "pq");
            // mkdir creates only the last directory level, so requestFileDir itself must already
            // exist.
            if(!requestStorageSubDir.exists() && !requestStorageSubDir.mkdir()) {
               logger.error("[persistent-queue] failed to create subdir under: {}", requestFileDir.getCanonicalPath());
               return null;
            }

            final File jobFile = new File(requestStorageSubDir, UUID.randomUUID().toString());
            // The file holds the full serialized job; the DB row keeps only its path, which is
            // what the read methods' prefix check recognizes.
            FileUtils.saveTo(request.serializedJob.getBytes(), jobFile);
            values.put(REQUEST_DATA_COLUMN, jobFile.getCanonicalPath());
            final String jobFilePath = jobFile.getCanonicalPath();
            // The path is recorded on the request so that a later deleteRequestById on this same
            // object also removes the file.
            synchronized (request) {
                request.requestFilePath = jobFilePath;
            }
        } catch (IOException e) {
            logger.error("[persistent-queue] failed to store Request in a file, storing in DB instead: ", e);
            return null;
        }
        values.put(QUEUE_NAME_COLUMN, request.queueName);
        values.put(REQUEST_RESULT_COLUMN, 0);
        values.put(REQUEST_NUMBER_OF_ATTEMPTS_COLUMN, request.getNumberOfAttempts());
        return values;
    }

    /**
     * Delete any associated file.
     * @param persistentRequest request to delete.
     * @return true if deleted, false otherwise
     */
    public boolean deleteRequestById(PersistentRequest persistentRequest) {
        // The file is removed first and whether or not the row delete below finds a match.
        String requestFilePath = persistentRequest.requestFilePath;
        if (requestFilePath != null) {
            FileUtils.deleteQuietly(requestFilePath);
        }
        Integer requestId;
        synchronized (persistentRequest) {
            requestId = persistentRequest.id;
        }
        final String id = Integer.toString(requestId);
        // Matches on _id only; returns true only when a row with that id existed.
        final int rowsDeleted =
                dbHelper.getWritableDatabase().delete(DB_TABLE, UNIQUE_ID_COLUMN
                        + "=?", new String[] { id });
        return rowsDeleted > 0;
    }

    /** Delete all requests for the named queue */
    public boolean deleteRequestsForQueueName(String name) {
        // Matches the exact queue name; returns true if at least one row was removed.
        final int rowsDeleted =
                dbHelper.getWritableDatabase().delete(DB_TABLE, QUEUE_NAME_COLUMN + "=?", new String[] { name });
        return rowsDeleted > 0;
    }

    /** Get {@link PersistentRequest}s from DAO which originate from the given queue.
     *  @param name name of queue.
     *  @param limit limit on requests to return. 
     *  @return list of {@link PersistentRequest}s
     * */
    public List<PersistentRequest> getPersistentRequestsByQueueName(String name,
                                                                    Integer limit) {
        final String[] args = new String[] { name };
        final List<PersistentRequest> persistentRequests = new ArrayList<>();
        // A null limit becomes a null LIMIT clause, so every row of the queue is returned; rows
        // come back oldest first by _id.
        String sLimit = null;
        if(limit != null) {
            sLimit = Integer.toString(limit);
        } 
        final Cursor cursor = dbHelper.getReadableDatabase().query(DB_TABLE, columnNames, "queue=?", args,
                null, null, UNIQUE_ID_COLUMN + " ASC", sLimit);
        while (cursor.moveToNext()) {
            final int id = cursor.getInt(cursor.getColumnIndex(UNIQUE_ID_COLUMN));
            final String queue = cursor.getString(cursor.getColumnIndex(QUEUE_NAME_COLUMN));
            final String jobDataOrFilePath = cursor.getString(cursor.getColumnIndex(REQUEST_DATA_COLUMN));
            final int requestCount = cursor.getInt(cursor.getColumnIndex(REQUEST_NUMBER_OF_ATTEMPTS_COLUMN));
            PersistentRequest redoRequest = null;
            // A job column starting with the files directory's canonical path is treated as a file
            // path written by toContentValuesWithFile; any other value is the serialized job
            // itself.
            if (jobDataOrFilePath.startsWith(FileUtils.getCanonicalPath(requestFileDir))) {
                try {
                    final File jobFile = new File(jobDataOrFilePath);
                    String serializedRequest = FileUtils.readFullyAsString(jobFile);
                    redoRequest = new PersistentRequest(id, queue, serializedRequest, jobDataOrFilePath, requestCount);
                } catch (IOException e) {
                    logger.error("[persistent-queue] Unable to read saved request from file:'" + jobDataOrFilePath + "'", e);
                    // On a read failure the handler group decides whether to count it as a failed
                    // attempt. The count is raised by one; if still below maxRetryAttempts it is
                    // saved back, otherwise the row and its file are deleted. For example, a
                    // stored count of 3 becomes 4 and is saved, while a stored count of 4 becomes
                    // 5 and the request is dropped.
                    if (handlerGroup.shouldDropBlockingRequest()) {
                        redoRequest = new PersistentRequest(id, queue, null, jobDataOrFilePath, requestCount + 1);
                        int attempts;
                        synchronized (redoRequest) {
                            attempts = redoRequest.numberOfAttempts;
                        }
                        if (attempts < maxRetryAttempts) {
                            updatePersistentRequestNumberOfAttempts(redoRequest);
                            redoRequest.getNumberOfAttempts();
                        }
                        else {
                            logger.warn("[persistent-queue] Unable to retrieve request from file after " + redoRequest.getNumberOfAttempts() +
                                    ". Dropping request");
                            deleteRequestById(redoRequest);
                        }
                    }
                    // an unreadable request is never returned
                    redoRequest = null;
                }
            } else {
                // Inline jobs carry no file path, so deleting them touches only the row.
                redoRequest = new PersistentRequest(id, queue, jobDataOrFilePath, null, requestCount);
            }
            
            if (redoRequest != null) {
                persistentRequests.add(redoRequest);
            }
        }
        cursor.close();
        return persistentRequests;
    }

    /** Get {@link PersistentRequestInfo}s from DAO which originate from the given queue.
     *  @param name name of queue.
     *  @param limit limit on requests to return.
     *  @return list of simplified {@link PersistentRequestInfo} objects
     * */
    public List<PersistentRequestInfo> getPersistentRequestsByQueueNameWithShortInfo(String name,
                                                                    Integer limit) {
        // Reads the same rows as getPersistentRequestsByQueueName but parses each job into a
        // LookoutRestRequest with Gson and keeps only its event name and serialized length. Rows
        // that can't be read, can't be parsed or have no event name are logged and skipped;
        // nothing is deleted or updated here.
        final String[] args = new String[] { name };
        final List<PersistentRequestInfo> persistentRequestInfos = new ArrayList<>();
        String sLimit = null;
        if(limit != null) {
            sLimit = Integer.toString(limit);
        }
        final Cursor cursor = dbHelper.getReadableDatabase().query(DB_TABLE, columnNames, "queue=?", args,
                null, null, UNIQUE_ID_COLUMN + " ASC", sLimit);
        while (cursor.moveToNext()) {
            final String jobDataOrFilePath = cursor.getString(cursor.getColumnIndex(REQUEST_DATA_COLUMN));
            PersistentRequestInfo redoRequest = null;
            LookoutRestRequest lookoutRestRequest;
            // Same path-prefix rule as getPersistentRequestsByQueueName decides between file and
            // inline storage.
            if (jobDataOrFilePath.startsWith(FileUtils.getCanonicalPath(requestFileDir))) {
                try {
                    final File jobFile = new File(jobDataOrFilePath);
                    String serializedRequest = FileUtils.readFullyAsString(jobFile);
                    try {
                        try {
                            lookoutRestRequest = serializer.gson.fromJson(serializedRequest, LookoutRestRequest.class);
                            // fromJson can return null instead of throwing; that case is turned
                            // into an exception so it takes the same logging path as a parse
                            // error.
                            if (lookoutRestRequest == null) {
                                throw new Exception("fromJson return null for serializedRequest: " + serializedRequest);
                            }
                        } catch (Exception e) {
                            // Every parse failure is wrapped as SerializationException so the
                            // single catch below handles them all.
                            throw new Serializer.SerializationException(e);
                        }
                        if (lookoutRestRequest.getEventName() != null) {
                            // The size is the character length of the serialized job, whether it
                            // came from a file or from the row.
                            redoRequest = new PersistentRequestInfo(lookoutRestRequest.getEventName(), serializedRequest.length());
                        } else {
                            logger.error("[persistent-queue] EventName is null from content:'{}'", serializedRequest);
                        }
                    } catch (Serializer.SerializationException e) {
                        logger.error("[persistent-queue] Unable to covert to LookoutRestRequest from content:'" + serializedRequest +
                                "'", e);
                    }
                } catch (IOException e) {
                    logger.error("[persistent-queue] Unable to read saved request from file:'" + jobDataOrFilePath + "'", e);
                }
            } else {
                try {
                    try {
                        // Here the column value itself is parsed as the serialized job.
                        lookoutRestRequest = serializer.gson.fromJson(jobDataOrFilePath, LookoutRestRequest.class);
                        if (lookoutRestRequest == null) {
                            throw new Exception("fromJson return null for serializedRequest: " + jobDataOrFilePath);
                        }
                    } catch (Exception e) {
                        throw new Serializer.SerializationException(e);
                    }
                    if (lookoutRestRequest.getEventName() != null) {
                        redoRequest = new PersistentRequestInfo(lookoutRestRequest.getEventName(), jobDataOrFilePath.length());
                    } else {
                        logger.error("[persistent-queue] EventName is null from content:'{}'", jobDataOrFilePath);
                    }
                } catch (Serializer.SerializationException e) {
                    logger.error("[persistent-queue] Unable to covert to LookoutRestRequest from content:'" + jobDataOrFilePath +
                            "'", e);
                }
            }

            if (redoRequest != null) {
                persistentRequestInfos.add(redoRequest);
            }
        }
        cursor.close();
        return persistentRequestInfos;
    }


    /**
     * {@link Integer} The maximum number of {@link PersistentRequest}s per queue that will
     * be accepted into the DB. Thereafter old requests will be evicted.
     */
    public static final int maxQueueSize = 1000;

    /**
     * {@link Integer} The maximum number of times to retry a {@link PersistentRequest}.
     */
    public static final int maxRetryAttempts = 5;

    /**
     * Add a new {@link PersistentRequest} into the DB.
     *
     * @param request The new {@link PersistentRequest} to add.
     * @return true if the request was inserted.
     */
    public synchronized boolean insertPersistentRequest(final PersistentRequest request) {
        // The method is synchronized on this DAO, so two inserts through the same instance can't
        // both see the queue below the cap and both skip eviction.
        final String queueName = request.queueName;

        final long maxRequestsForQueue = getNumberOfQueuedRequestsForQueue(queueName);
        // Eviction starts at or above the cap: with 1000 rows already in the queue, the oldest is
        // dropped before the new one is added, keeping the queue at 1000. At most one row is
        // removed per insert.
        boolean needToDeleteOldRequest = maxRequestsForQueue >= getMaxRequestQueueSize();
        PersistentRequest requestToDelete = null;
        // Low disk space also evicts the oldest row of this queue, even when the queue is below
        // the cap.
        if (needToDeleteOldRequest || dbHelper.hasLowDiskSpace()) {
            logger.error("[persistent-queue] Dropping an old request as {}", needToDeleteOldRequest ? "max queue size of " + maxQueueSize + "is reached" : "low on memory");
            // Oldest means lowest _id, fetched through getPersistentRequestsByQueueName with a
            // limit of 1.
            requestToDelete = getOldestRequestForQueue(queueName);
        }

        if (requestToDelete != null) {
            deleteRequestById(requestToDelete);
        }

        ContentValues values;
        // Jobs longer than MaxRequestSize characters go to a file, all others inline.
        if (request.serializedJob.length() > MaxRequestSize) {
            values = toContentValuesWithFile(request);
        } else {
            values = toContentValues(request);
        }
        if(values == null) {
            return false;
        }
        final long id =
                dbHelper.getWritableDatabase().insert(DB_TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure; otherwise the new row id is written back to
        // the request so later updates and deletes can target its row.
        if (id == -1) {
            return false;
        } else {
            request.setId((int) id);
            return true;
        }
    }

    /**
     * Convenience method to determine how many requests are currently cached in the DB.
     * 
     * @return number of requests currently cached in the DB.
     */
    public long getNumberOfQueuedRequests() {
        // Counts rows across all queues.
        return DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(),
                DB_TABLE);
    }

    /**
     * Convenience method to determine how many requests are currently cached in the DB for a given queue
     * 
     * @param queueName
     *            name of the queue
     * @return number of requests currently cached in the DB.
     */
    public long getNumberOfQueuedRequestsForQueue(String queueName) {
        // Counts rows of one queue; insertPersistentRequest uses this to test the cap.
        String queueClause = QUEUE_NAME_COLUMN + "=?";
        return DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(),
                DB_TABLE, queueClause, new String[] { queueName });
    }

    public PersistentRequest getOldestRequestForQueue(String queueName) {
        // Returns null when the queue has no rows.
        List<PersistentRequest> persistentRequests = getPersistentRequestsByQueueName(queueName, 1);
        return persistentRequests.isEmpty() ? null : persistentRequests.get(0);
    }

    /**
     * Convenience method to store the number of attempts of a request.
     *
     * @param request
     *            The persistent request to update
     * @return {@code false} if the update failed, else {@code true}
     */
    public boolean updatePersistentRequestNumberOfAttempts(final PersistentRequest request) {
        // Writes only the attempt count, matching the row by the request's id; returns false when
        // no row has that id.
        final ContentValues values = new ContentValues();
        int numberOfAttempts;
        synchronized (request) {
            numberOfAttempts = request.numberOfAttempts;
        }
        values.put(REQUEST_NUMBER_OF_ATTEMPTS_COLUMN, numberOfAttempts);
        final int result =
                dbHelper.getWritableDatabase().update(DB_TABLE, values,
                        UNIQUE_ID_COLUMN + "=" + request.getId(), null);
        return result > 0;
    }

    /**
     * @return list of distinct queue names.
     */
    public List<String> getQueueNames() {
        List<String> queueNames = new ArrayList<>();
        // Grouping by the queue column yields each queue name once.
        Cursor cursor = dbHelper.getReadableDatabase().query(
                DB_TABLE,
                new String[] { QUEUE_NAME_COLUMN },
                null,
                null,
                QUEUE_NAME_COLUMN,
                null,
                null
        );
        while (cursor.moveToNext()) {
            String queue = cursor.getString(cursor.getColumnIndex(QUEUE_NAME_COLUMN));
            queueNames.add(queue);
        }
        cursor.close();
        return queueNames;
    }
}
