/*
 * Owns the SQLite database that backs the persistent request queue; one shared instance, created
 * lazily through getInstance, supplies the database to RequestDao. onCreate builds the
 * persisted_requests table whose column names RequestDao relies on. onUpgrade runs stepwise
 * migrations chosen by the previous version, so a version-1 database goes through the version-2
 * JSON rewrite and then the version-3 deduplication, in that order. hasLowDiskSpace compares the
 * database file's size with a threshold derived from free space on its volume, and RequestDao uses
 * the answer to decide eviction.
 */
package com.peltara.persistentqueue.internal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peltara.androidcommons.util.FileUtils;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the lifecycle of the rest client database, specifically on creates and upgrades.
 */
public final class RestClientDbOpenHelper extends SQLiteOpenHelper {

    /**
     * Lock that getInstance synchronizes on while creating or returning the shared instance.
     */
    public static final Object instanceLock = new Object();

    @GuardedBy("REST_CLIENT_OPEN_HELPER_LOCK")
    public static RestClientDbOpenHelper instance;

    private static final String DB_NAME = "rest_client.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version on the
     * next open.
     */
    private static final int DB_VERSION = 3;
    /**
     * Must match the table name RequestDao reads and writes.
     */
    private static final String DB_TABLE = "persisted_requests";

    public final boolean hasLowDiskSpace() {
        // Returns true when the database file has grown to at least a threshold equal to the
        // volume's usable space clamped between 20 MiB and 1 GiB. With 500 MiB usable and a 30 MiB
        // database the threshold is 500 MiB and the result is false; with 10 MiB usable and a 25
        // MiB database the threshold rises to 20 MiB and the result is true. A missing file counts
        // as size 0, so the result is false.
        long databaseSize = 0L;
        long databaseUsableSize = 0L;
        if (databaseFile.exists()) {
            databaseSize = databaseFile.length();
            databaseUsableSize = databaseFile.getUsableSpace();
        }
        long minAvailableRequired = 20L*1024*1024;
        long maxAvailableRequired = 1024L*1024*1024;
        // the db may use the usable space, but at least 20M and at most 1G
        long remainSpaceRequired = Math.max(Math.min(databaseUsableSize, maxAvailableRequired), minAvailableRequired);
        if (remainSpaceRequired > databaseSize) {
            return false;
        } else {
            logger.error("[persistent-queue] At low resource threshold: usableSpace: {}, usedSpace: {}",
                    databaseFile.getUsableSpace(), databaseFile.length());
            return true;
        }
    }


    /**
     * Virtual method override to create the actual rest client DB's tables
     */
    @Override
    public final void onCreate(final SQLiteDatabase sqLiteDatabase) {
        // Column names must match the constants RequestDao uses; AUTOINCREMENT keeps ids
        // increasing, which RequestDao relies on for oldest-first order.
        final String createDbTableSql = "CREATE TABLE " + DB_TABLE + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "queue TEXT NOT NULL, "
            + "job TEXT NOT NULL, "
            // SQLite doesn't actually have a Boolean type, so we use an INTEGER
            + "send_result_on_bus INTEGER NOT NULL, "
            + "number_of_attempts INTEGER NOT NULL"
            + ");";
        sqLiteDatabase.execSQL(createDbTableSql);
    }

    /**
     * Virtual method override to handle the upgrading of an existing SQLite DB to this version
     */
    @Override
    public final void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int previousVersion, final int nextVersion) {
        logger.warn("[persistent-queue] upgrading from: {}, to: {}", previousVersion, nextVersion);

        new MigrationFromPreviousVersion();

        //upgrade from version 1
        if (previousVersion < 2) {
            // Rewrites each stored request's content type and retry policy into the current field names;
            // rows that cannot be converted are deleted.
            final ArrayList<String> failedIds = new ArrayList<>();
            // Failed ids are only deleted after the scan finishes and the cursor is closed.
            final Cursor cursor = sqLiteDatabase.query(DB_TABLE, null, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final String job = cursor.getString(cursor.getColumnIndex("job"));
                    try {
                        final JSONObject request = new JSONObject(job);
                        final JSONObject oldContentType = request.getJSONObject("mContentType");
                        // A content type that already holds the new key is treated as migrated and
                        // its row is left unchanged.
                        if (oldContentType.has("mContentType")) {
                            continue;
                        }
                        final JSONObject contentType = new JSONObject();
                        contentType.put("mContentType", oldContentType.getString("g"));
                        contentType.put("mIsBinary", oldContentType.getBoolean("h"));
                        request.put("mContentType", contentType);
                        final JSONObject oldRetryPolicy = request.getJSONObject("mRetryPolicy");
                        final JSONObject retryPolicy = new JSONObject();
                        retryPolicy.put("mBackoffMultiplier", oldRetryPolicy.getDouble("c"));
                        retryPolicy.put("mInitialTimeoutMs", oldRetryPolicy.getInt("a"));
                        retryPolicy.put("mMaxNumRetries", oldRetryPolicy.getInt("b"));
                        request.put("mRetryPolicy", retryPolicy);
                        final ContentValues values = new ContentValues();
                        values.put("job", request.toString());
                        final String[] args = new String[1];
                        args[0] = cursor.getString(cursor.getColumnIndex("_id"));
                        // An update that touches no row is treated like a parse failure, and the
                        // row is deleted afterwards.
                        if (sqLiteDatabase.update(DB_TABLE, values, "_id=?", args) == 0) {
                            failedIds.add(cursor.getString(cursor.getColumnIndex("_id")));
                        }
                    } catch (JSONException e) {
                        failedIds.add(cursor.getString(cursor.getColumnIndex("_id")));
                        MigrationFromPreviousVersion.logger.error("Error parsing the request", e);
                    }
                }
                cursor.close();
            }
            final Iterator<String> failedIterator = failedIds.iterator();
            while (failedIterator.hasNext()) {
                sqLiteDatabase.delete(DB_TABLE, "_id=?", new String[] { failedIterator.next() });
            }
        }
        if (previousVersion < 3) {
            // Walks the requests from newest to oldest and deletes every request whose body contains a key
            // already found in a newer request, as well as requests that cannot be parsed.
            final ArrayList<String> idsToDelete = new ArrayList<>();
            // Keys not yet found in any newer request; each key moves from here to seenKeys at its
            // first, newest occurrence.
            final HashSet<String> pendingKeys = new HashSet<>(MigrationFromPreviousVersion.uniqueRequestKeys);
            final HashSet<String> seenKeys = new HashSet<>();
            // Newest rows come first, so the newest request containing a key is kept and every
            // older one containing it is deleted. With key K in rows 10 and 7, row 10 moves K to
            // seenKeys, and row 7 is then marked for deletion.
            final Cursor cursor = sqLiteDatabase.query(DB_TABLE, null, null, null, null, null, "_id DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String job = cursor.getString(cursor.getColumnIndex("job"));
                    try {
                        // Jobs stored as file paths are replaced by the file contents before
                        // parsing.
                        if (job.startsWith(FileUtils.getCanonicalPath(filesDir))) {
                            cursor.getInt(cursor.getColumnIndex("_id"));
                            job = MigrationFromPreviousVersion.readRequestFile(job);
                        }
                        // An empty job is raised as a NullPointerException so the same catch as a
                        // parse error marks the row for deletion.
                        if (StringUtils.isEmpty(job)) {
                            throw new NullPointerException("Null request in persistent db.");
                        }
                        final String body = MigrationFromPreviousVersion.bodyToString(new JSONObject(job).getJSONArray("mBody"));
                        final Iterator<String> seenIterator = seenKeys.iterator();
                        while (seenIterator.hasNext()) {
                            if (body.contains(seenIterator.next())) {
                                // A row matching several seen keys is added once per key; the
                                // later deletes for that id find no row.
                                idsToDelete.add(cursor.getString(cursor.getColumnIndex("_id")));
                            }
                        }
                        // Keys are promoted only after the seen check, so a row is never marked
                        // for deletion because of its own keys.
                        final Iterator<String> pendingIterator = pendingKeys.iterator();
                        while (pendingIterator.hasNext()) {
                            final String key = pendingIterator.next();
                            if (body.contains(key)) {
                                pendingIterator.remove();
                                seenKeys.add(key);
                            }
                        }
                    } catch (JSONException | NullPointerException e) {
                        idsToDelete.add(cursor.getString(cursor.getColumnIndex("_id")));
                        MigrationFromPreviousVersion.logger.error("Error parsing the request", e);
                    }
                }
                cursor.close();
            }
            // Deletions run only after the scan is complete and the cursor is closed.
            final Iterator<String> deleteIterator = idsToDelete.iterator();
            while (deleteIterator.hasNext()) {
                final String[] args = { deleteIterator.next() };
                sqLiteDatabase.delete(DB_TABLE, "_id=?", args);
            }
        }
    }

    /**
     * Get an instance of the DB helper.
     * 
     * @param context
     *            an instance of the {@link Context} requester
     * @return an instance of {@link RestClientDbOpenHelper}
     */
    public static RestClientDbOpenHelper getInstance(final Context context) {
        synchronized (instanceLock) {
            // The context from the first call is kept for the life of the process; later contexts
            // are ignored.
            if (instance == null) {
                instance = new RestClientDbOpenHelper(context);
            }
            return instance;
        }
    }
    
    public final File databaseFile;
    public final File filesDir;

    public RestClientDbOpenHelper(final Context context)
    {
        // SQLiteOpenHelper opens the database lazily; onCreate or onUpgrade runs on the first
        // getReadableDatabase or getWritableDatabase call.
        super(context, DB_NAME, null, DB_VERSION);
        // Measured by hasLowDiskSpace for both file size and usable volume space.
        databaseFile = context.getDatabasePath(DB_NAME); 
        // Used by the version-3 migration to recognize job columns that hold file paths.
        filesDir = context.getFilesDir();

    }

    public static final Logger logger = LoggerFactory
            .getLogger(RestClientDbOpenHelper.class);
}
