package com.peltara.rootdetectioncore.internal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peltara.bluffdale.enums.AnomalousFirmwareClassification;
import com.peltara.bluffdale.messages.security.AnomalousFirmwareEvent;
import com.peltara.rootdetectioncore.RootDetectionStatus;
import com.peltara.security.threatnet.kb.ResponseKind;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The open root detections, one row per assessment and category, in the database
 * "root_detection.db". Callers hold lock around reads that must agree with each other.
 */
public final class RootDetectionStore {
    public static final Logger LOGGER = LoggerFactory.getLogger(RootDetectionStore.class);
    private static final String TABLE = "root_detection";
    private static RootDetectionStore instance;

    public final ReentrantLock lock = new ReentrantLock();
    public final Database db;

    RootDetectionStore(Context context) {
        db = new Database(context);
    }

    public static synchronized RootDetectionStore getInstance(Context context) {
        if (instance == null) {
            instance = new RootDetectionStore(context.getApplicationContext());
        }
        return instance;
    }

    /** Adds the entry, replacing the one of the same assessment and category. */
    public void store(RootDetectionEntry entry) {
        lock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("assessment_id", entry.assessmentId);
            values.put("category", entry.category.name());
            values.put("guid", entry.guid);
            values.put("detected_at", entry.detectedAt);
            values.put("response", entry.responseKind.name());
            values.put("classification", entry.classification == null ? null : entry.classification.name());
            values.put("context", entry.context == null ? null : entry.context.toByteArray());
            db.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            lock.unlock();
        }
    }

    /** The assessments stored under category that are not among activeAssessmentIds. */
    public HashSet<Long> getResolvedAssessments(RootDetectionStatus.Category category, Set<Long> activeAssessmentIds) {
        HashSet<Long> resolved = new HashSet<>();
        for (RootDetectionEntry entry : db.dao().query("category = ?", category.name())) {
            if (!activeAssessmentIds.contains(entry.assessmentId)) {
                resolved.add(entry.assessmentId);
            }
        }
        return resolved;
    }

    public void clear() {
        lock.lock();
        try {
            db.getWritableDatabase().delete(TABLE, null, null);
        } finally {
            lock.unlock();
        }
    }

    public static final class Database extends SQLiteOpenHelper {
        private final Dao dao = new Dao(this);

        Database(Context context) {
            super(context, "root_detection.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (assessment_id INTEGER NOT NULL, category TEXT NOT NULL, "
                    + "guid TEXT, detected_at INTEGER, response TEXT, classification TEXT, context BLOB, "
                    + "PRIMARY KEY (assessment_id, category))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        public Dao dao() {
            return dao;
        }
    }

    public static final class Dao {
        private final Database database;

        Dao(Database database) {
            this.database = database;
        }

        /** Entries whose response is not the given one. */
        public int countExcept(ResponseKind response) {
            return query("response != ?", response.name()).size();
        }

        /** The classifications of entries whose response is not the given one. */
        public List<AnomalousFirmwareClassification> getClassification(ResponseKind response) {
            List<AnomalousFirmwareClassification> classifications = new ArrayList<>();
            for (RootDetectionEntry entry : query("response != ?", response.name())) {
                if (entry.classification != null && !classifications.contains(entry.classification)) {
                    classifications.add(entry.classification);
                }
            }
            return classifications;
        }

        public RootDetectionEntry getEntry(long assessmentId, RootDetectionStatus.Category category) {
            List<RootDetectionEntry> entries = query("assessment_id = ? AND category = ?",
                    String.valueOf(assessmentId), category.name());
            return entries.isEmpty() ? null : entries.get(0);
        }

        public List<RootDetectionEntry> getEntries(long assessmentId) {
            return query("assessment_id = ?", String.valueOf(assessmentId));
        }

        public void delete(RootDetectionEntry entry) {
            database.getWritableDatabase().delete(TABLE, "assessment_id = ? AND category = ?",
                    new String[]{String.valueOf(entry.assessmentId), entry.category.name()});
        }

        List<RootDetectionEntry> query(String selection, String... args) {
            List<RootDetectionEntry> entries = new ArrayList<>();
            try (Cursor cursor = database.getReadableDatabase().query(TABLE, null, selection, args, null, null,
                    "detected_at")) {
                while (cursor.moveToNext()) {
                    RootDetectionEntry entry = new RootDetectionEntry();
                    entry.assessmentId = cursor.getLong(cursor.getColumnIndexOrThrow("assessment_id"));
                    entry.category = RootDetectionStatus.Category.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("category")));
                    entry.guid = cursor.getString(cursor.getColumnIndexOrThrow("guid"));
                    entry.detectedAt = cursor.getLong(cursor.getColumnIndexOrThrow("detected_at"));
                    entry.responseKind = ResponseKind.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("response")));
                    String classification = cursor.getString(cursor.getColumnIndexOrThrow("classification"));
                    entry.classification = classification == null ? null : AnomalousFirmwareClassification.valueOf(classification);
                    byte[] context = cursor.getBlob(cursor.getColumnIndexOrThrow("context"));
                    entry.context = context == null ? null : parseContext(context);
                    entries.add(entry);
                }
            }
            return entries;
        }

        private static AnomalousFirmwareEvent.Context parseContext(byte[] bytes) {
            try {
                return new Wire().parseFrom(bytes, AnomalousFirmwareEvent.Context.class);
            } catch (IOException e) {
                LOGGER.warn("[root-detection] unreadable stored context", e);
                return null;
            }
        }
    }
}
