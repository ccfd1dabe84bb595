package com.peltara.appssecurity.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.peltara.appssecurity.security.ResourceData;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.AssessmentType;
import com.peltara.security.threatnet.kb.ThreatClassification;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The scannable_resource table: one row per scanned application or file, keyed by uri; its _id is
 * the resource's incident id.
 */
public final class ScannableResourceTable {
    public static final Logger logger = LoggerFactory.getLogger(ScannableResourceTable.class);
    private static final String TABLE_NAME = "scannable_resource";

    private static List<ResourceData> query(SQLiteDatabase db, String where, String[] args) {
        ResourceDataCursor cursor = null;
        try {
            cursor = new ResourceDataCursor(db.query(TABLE_NAME, null, where, args, null, null, null));
            return cursor.readAll();
        } catch (Exception e) {
            logger.warn("ResourceDataTable error", e);
            return new ArrayList<ResourceData>();
        } finally {
            ActiveThreatsTable.closeCursor(cursor);
        }
    }

    public static List<ResourceData> getAll(SQLiteDatabase db) {
        return query(db, null, null);
    }

    public static ResourceData getByUri(String uri) {
        List<ResourceData> list = query(SecurityDB.getInstance().getDB(), "uri=?", new String[]{uri});
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<ResourceData> getByUriPrefix(String prefix) {
        return query(SecurityDB.getInstance().getDB(), "substr(uri, 1, ?)=?",
                new String[]{String.valueOf(prefix.length()), prefix});
    }

    public static List<ResourceData> getAllWithHash(String hash) {
        return query(SecurityDB.getInstance().getDB(), "hash=?", new String[]{hash});
    }

    public static List<ResourceData> getAllWithUriAndHash(String uri, String hash) {
        return query(SecurityDB.getInstance().getDB(), "uri=? AND hash=?", new String[]{uri, hash});
    }

    /** Updates the row of the resource's uri, or adds one. */
    public static boolean saveResourceData(SQLiteDatabase db, ResourceData resourceData) {
        ContentValues values = ResourceDataCursor.toContentValues(resourceData);
        try {
            if (db.update(TABLE_NAME, values, "uri=?", new String[]{resourceData.getUri()}) == 0) {
                return db.insertOrThrow(TABLE_NAME, null, values) != -1;
            }
            return true;
        } catch (Exception e) {
            logger.warn("Couldn't save resource to DB", e);
            return false;
        }
    }

    /** Stored threats (resources with an assessment) of the type, at least severity, of the classification. */
    private static List<Assessment> threats(Boolean ignored, AssessmentType type, ThreatClassification classification,
                                            Assessment.Severity severity) {
        List<Assessment> threats = new ArrayList<Assessment>();
        for (ResourceData resourceData : getAll(SecurityDB.getInstance().getDB())) {
            Assessment assessment = resourceData.getFirstAssessment();
            if (assessment == null || (ignored != null && ignored != resourceData.isIgnored())
                    || (type != null && type != assessment.getType())
                    || (severity != null && !assessment.getSeverity().atLeast(severity))
                    || (classification != null && !classification.equals(assessment.getClassification()))) {
                continue;
            }
            threats.add(assessment);
        }
        return threats;
    }

    public static int countThreats(boolean ignored, AssessmentType type, ThreatClassification classification,
                                   Assessment.Severity severity) {
        return threats(ignored, type, classification, severity).size();
    }

    /** The highest severity of the type's threats the user has not ignored; null when there are none. */
    public static Assessment.Severity getHighestSeverity(AssessmentType type) {
        Assessment.Severity highest = null;
        for (Assessment assessment : threats(false, type, null, null)) {
            if (highest == null || !highest.atLeast(assessment.getSeverity())) {
                highest = assessment.getSeverity();
            }
        }
        return highest;
    }
}
