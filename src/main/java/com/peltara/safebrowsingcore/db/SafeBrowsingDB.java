/*
 * Keeps one process-wide SQLite store of URL detection events and hands every read, write and
 * clear through a single UrlDetectionEventDao while holding mInternalLock. getInstance builds the
 * object on first use from the application context. The constructor opens the writable database at
 * once, so table creation or upgrade runs at that moment. After clear() the dao is null, so the
 * query methods return null and saveUrlDetectionEvent returns false on that old object, while the
 * next getInstance call builds a fresh one.
 */
package com.peltara.safebrowsingcore.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.Date;
import java.util.List;

import net.jcip.annotations.GuardedBy;

public class SafeBrowsingDB {
    /**
     * Read and written only while holding the class lock, by the static synchronized getInstance
     * and by the second block of clear.
     */
    @GuardedBy("SafeBrowsingDB.class")
    public static SafeBrowsingDB sInstance;
    public static final Logger logger = LoggerFactory.getLogger(SafeBrowsingDB.class);
    public final SafeBrowsingOpenHelper dbHelper;
    /**
     * Guards dao, so a clear cannot close the database while another thread is querying or saving
     * through it.
     */
    public final Object mInternalLock = new Object();

    @GuardedBy("mInternalLock")
    public UrlDetectionEventDao dao;

    /**
     * Lazily creates the shared instance; callers get the same object until clear() resets it.
     */
    public static synchronized SafeBrowsingDB getInstance() {
        if (sInstance == null) {
            sInstance = new SafeBrowsingDB(Components.from(AndroidComponent.class).context());
        }

        return sInstance;
    }

    public SafeBrowsingDB(Context context) {
        this.dbHelper = new SafeBrowsingOpenHelper(context);
        // The writable database is opened here, so a failure to open or create the file surfaces
        // from the constructor.
        this.dao = new UrlDetectionEventDao(this.getDB());
    }

    /**
     * Returns null instead of an empty list once clear() has run on this object; the events come
     * newest first.
     */
    public List<UrlDetectionEventModel> getAllUrlDetectionEvents() {
        synchronized(this.mInternalLock) {
            return this.dao == null ? null : this.dao.getAllEvents();
        }
    }

    public SQLiteDatabase getDB() {
        return this.dbHelper.getWritableDatabase();
    }

    public List<UrlDetectionEventModel> getUrlDetectionEvents(URLReportingReason reason) {
        synchronized(this.mInternalLock) {
            return this.dao == null ? null : this.dao.getEventsByReason(reason.getValue());
        }
    }

    /**
     * Passes notBefore on to the dao, which keeps only rows detected strictly before it, at most
     * five, newest first.
     */
    public List<UrlDetectionEventModel> getUrlDetectionEvents(URLReportingReason reason, Date notBefore) {
        synchronized(this.mInternalLock) {
            return this.dao == null ? null : this.dao.getEventsByReasonSince(reason.getValue(), notBefore);
        }
    }

    /**
     * Returns false without saving once clear() has set dao to null.
     */
    public boolean saveUrlDetectionEvent(UrlDetectionEventModel event) {
        synchronized(this.mInternalLock) {
            return this.dao == null ? false : this.dao.saveEvent(event);
        }
    }

    /**
     * The first check makes repeated calls harmless: only the first call deletes rows and closes
     * the helper.
     */
    public void clear() {
        synchronized(this.mInternalLock) {
            if (this.dao == null) {
                return;
            }
            // Passing null as the where clause deletes every row of the table, not the table
            // itself.
            this.dao.database.delete("safe_browsing_detection", null, null);
            // Nulling dao before closing the helper makes later calls on this object take the null
            // branches instead of using a closed database.
            this.dao = null;
            this.dbHelper.close();
        }
        // Taken after mInternalLock is released, so the two locks are never held together; the
        // identity check leaves a newer instance untouched if getInstance already replaced this
        // one.
        synchronized(SafeBrowsingDB.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    public final class SafeBrowsingOpenHelper extends SQLiteOpenHelper {
        /**
         * Version 2 is the schema that includes the threat_guid and severity columns; onUpgrade
         * adds them when the stored version is 1.
         */
        private static final int DB_VERSION = 2;
        private static final String DB_NAME = "safebrowsing.db";

        public SafeBrowsingOpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            Logger daoLogger = UrlDetectionEventDao.logger;
            try {
                // A new database gets the base table and then the two columns added in version 2,
                // so fresh installs and upgraded ones end with the same columns.
                db.execSQL("CREATE TABLE safe_browsing_detection (url TEXT NOT NULL , url_reporting_reason INTEGER NOT NULL, url_device_response INTEGER NOT NULL, url_policy_guid TEXT, detected_at INTEGER NOT NULL, submitted_for_review INTGER DEFAULT 0);");
                try {
                    db.execSQL("ALTER TABLE safe_browsing_detection ADD threat_guid TEXT");
                    db.execSQL("ALTER TABLE safe_browsing_detection ADD severity TEXT");
                } catch (SQLiteException e) {
                    daoLogger.error("Failed to update table: " + e);
                }
            } catch (SQLException e) {
                daoLogger.error("Couldn't create Table", e);
            }
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            SafeBrowsingDB.logger.getClass();
            Logger daoLogger = UrlDetectionEventDao.logger;
            // Only the step from version 1 is handled; any other pair of versions leaves the table
            // unchanged, and a failed ALTER is logged rather than thrown.
            if (newVersion > oldVersion && oldVersion == 1) {
                try {
                    db.execSQL("ALTER TABLE safe_browsing_detection ADD threat_guid TEXT");
                    db.execSQL("ALTER TABLE safe_browsing_detection ADD severity TEXT");
                } catch (SQLiteException e) {
                    daoLogger.error("Failed to update table: " + e);
                }
            }

        }
    }
}
