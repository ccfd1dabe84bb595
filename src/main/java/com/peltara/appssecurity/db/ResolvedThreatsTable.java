package com.peltara.appssecurity.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltara.androidcommons.util.DateUtils;
import com.peltara.appssecurity.security.ResolvedThreat;
import com.peltara.appssecurity.security.ResourceData;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.AssessmentType;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The resolved_threats table: each threat that went away, keyed by (uri, resolved_at).
 */
public final class ResolvedThreatsTable {
    public static final Logger logger = LoggerFactory.getLogger(ResolvedThreatsTable.class);
    private static final String TABLE_NAME = "resolved_threats";

    public static void recreateIndex(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS resolved_threats_uri_hash;");
        db.execSQL("CREATE INDEX resolved_threats_uri_hash ON resolved_threats (uri, hash);");
    }

    public static boolean saveResolvedThreat(SQLiteDatabase db, ResolvedThreat threat) {
        ResourceData resourceData = threat.getResourceData();
        Date createdAt = resourceData.getCreatedAt() == null ? threat.getResolvedAt() : resourceData.getCreatedAt();
        ContentValues values = new ContentValues();
        values.put("uri", resourceData.getUri());
        values.put("hash", resourceData.getFileHash() == null ? "" : resourceData.getFileHash());
        values.put("data", resourceData.getData().toString());
        values.put("ota_version", resourceData.getPolicyVersion());
        values.put("incident_id", resourceData.getIncidentId());
        values.put("created_at", DateUtils.dateToServerIso8601(createdAt));
        values.put("resolved_at", DateUtils.dateToServerIso8601(threat.getResolvedAt()));
        values.put("display_name", resourceData.getDisplayName());
        values.put("guid", resourceData.getGuid());
        try {
            return db.replace(TABLE_NAME, null, values) != -1;
        } catch (Exception e) {
            logger.error("Couldn't save resolved threat", e);
            return false;
        }
    }

    /** Whether this resource, with this same content, was resolved before. */
    public static boolean existsByResource(SQLiteDatabase db, ResourceData resourceData) {
        if (resourceData == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, null, "uri=? AND hash=?", new String[]{resourceData.getUri(),
                    resourceData.getFileHash() == null ? "" : resourceData.getFileHash()}, null, null, null);
            return cursor.getCount() > 0;
        } catch (Exception e) {
            logger.error("Unable to query ResolvedThreatsTable", e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static List<ResolvedThreat> query(String where, String[] args) {
        ResolvedThreatCursor cursor = null;
        try {
            cursor = new ResolvedThreatCursor(SecurityDB.getInstance().getDB()
                    .query(TABLE_NAME, null, where, args, null, null, "resolved_at"));
            return cursor.readAll();
        } catch (Exception e) {
            logger.error("Unable to query ResolvedThreatsTable", e);
            return new ArrayList<ResolvedThreat>();
        } finally {
            if (cursor != null) {
                cursor.cursor.close();
            }
        }
    }

    public static List<ResolvedThreat> queryByUri(String uri) {
        return query("uri=?", new String[]{uri});
    }

    public static List<ResolvedThreat> queryThreats(AssessmentType type, Assessment.Severity severity) {
        List<ResolvedThreat> threats = new ArrayList<ResolvedThreat>();
        for (ResolvedThreat threat : query(null, null)) {
            Assessment assessment = threat.getResourceData().getFirstAssessment();
            if (assessment != null && (type == null || type == assessment.getType())
                    && (severity == null || assessment.getSeverity().atLeast(severity))) {
                threats.add(threat);
            }
        }
        return threats;
    }
}
