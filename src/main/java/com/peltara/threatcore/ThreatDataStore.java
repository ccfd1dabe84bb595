package com.peltara.threatcore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.peltara.androidcommons.util.URIUtils;
import com.peltara.bluffdale.enums.Response;
import com.peltara.change.events.threat.Classification;
import com.peltara.threatcore.IThreatData.DBThreatCategory;
import com.peltara.threatcore.db.BlacklistedThreatDao;
import com.peltara.threatcore.db.SyncType;
import com.peltara.threatcore.db.SyncedThreatDao;
import com.peltara.threatcore.db.ThreatDbHelper;
import com.peltara.threatcore.model.BlacklistedAppThreatData;
import com.peltara.threatcore.model.ConfigThreatData;
import com.peltara.threatcore.model.NetworkThreat;
import com.peltara.threatcore.model.NetworkThreatData;
import com.peltara.threatcore.model.OsThreatData;
import com.peltara.threatcore.model.ThreatData;
import com.peltara.threatcore.util.ThreatTypeDetector;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * The threat store on the device's SQLite database (see ThreatDbHelper).
 */
public class ThreatDataStore implements IThreatDataStore {
    private static final String ACTIVE = "closed_at IS NULL AND user_ignored=0";
    private static final String IGNORED = "closed_at IS NULL AND user_ignored=1";
    private static final String RESOLVED = "closed_at IS NOT NULL";

    private final ThreatDbHelper helper;

    public ThreatDataStore(ThreatDbHelper helper) {
        this.helper = helper;
    }

    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    private BlacklistedThreatDao blacklisted() {
        return new BlacklistedThreatDao(db());
    }

    public void close() {
        helper.close();
    }

    @Override
    public List<IThreatData> getActiveThreats() {
        List<IThreatData> result = new ArrayList<>(blacklisted().queryThreats(BlacklistedThreatDao.activeClause + " AND user_ignored=0"));
        result.addAll(queryThreats(ACTIVE, null));
        return result;
    }

    @Override
    public List<IThreatData> getActiveThreatsOfType(DBThreatCategory category) {
        switch (category) {
            case OS:
            case CONFIG:
            case NETWORK:
                return queryThreats(ACTIVE + " AND category=?", category.name());
            case BLACKLISTED_APP:
                return new ArrayList<>(blacklisted().queryThreats(BlacklistedThreatDao.activeClause + " AND user_ignored=0"));
            default:
                return new ArrayList<>();
        }
    }

    @Override
    public List<IThreatData> getActiveNetworkThreats() {
        return getActiveThreatsOfType(DBThreatCategory.NETWORK);
    }

    @Override
    public List<IThreatData> getUserIgnoredThreats() {
        List<IThreatData> result = new ArrayList<>(blacklisted().queryThreats(BlacklistedThreatDao.activeClause + " AND user_ignored=1"));
        result.addAll(queryThreats(IGNORED, null));
        return result;
    }

    @Override
    public List<IThreatData> getResolvedThreats() {
        List<IThreatData> result = new ArrayList<>(blacklisted().queryThreats(BlacklistedThreatDao.resolvedClause));
        result.addAll(queryThreats(RESOLVED, null));
        return result;
    }

    @Override
    public IThreatData getThreatDataByUri(String uri) {
        if (ThreatTypeDetector.isAppThreat(uri)) {
            BlacklistedAppThreatData found = null;
            for (BlacklistedAppThreatData threat : blacklisted().queryThreats(null)) {
                if (uri.equals(threat.getUri()) && (found == null || threat.getClosedAt() == null)) {
                    found = threat;
                }
            }
            return found;
        }
        String localGuid = localGuidOf(uri);
        if (localGuid == null) {
            return null;
        }
        List<IThreatData> threats = queryThreats("local_guid=?", localGuid);
        return threats.isEmpty() ? null : threats.get(0);
    }

    @Override
    public IThreatData getThreatDataByUriTypeAndGuid(String uri, String type, String guid) {
        if ("blacklisted_app".equals(type)) {
            for (BlacklistedAppThreatData threat : blacklisted().queryThreats(null)) {
                if (StringUtils.equals(uri, threat.getUri()) && StringUtils.equals(guid, threat.getThreatGuid())) {
                    return threat;
                }
            }
            return null;
        }
        IThreatData threat = getThreatDataByUri(uri);
        return threat != null && StringUtils.equals(guid, threat.getThreatGuid()) ? threat : null;
    }

    @Override
    public void addOsThreat(OsThreatData threat) {
        ContentValues values = values(threat, DBThreatCategory.OS);
        values.put("name", threat.getName());
        values.put("classification", threat.getClassification().name());
        db().insertOrThrow("threats", null, values);
    }

    @Override
    public void addConfigThreat(ConfigThreatData threat) {
        ContentValues values = values(threat, DBThreatCategory.CONFIG);
        values.put("name", threat.getName());
        values.put("classification", threat.getClassification().name());
        values.put("details", threat.getThreatDetailsJson());
        db().insertOrThrow("threats", null, values);
    }

    @Override
    public boolean resolveConfigThreat(String uri) {
        String localGuid = ThreatTypeDetector.isConfigThreat(uri) ? localGuidOf(uri) : null;
        if (localGuid == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("closed_at", System.currentTimeMillis());
        return db().update("threats", values, "local_guid=? AND closed_at IS NULL", new String[]{localGuid}) > 0;
    }

    @Override
    public String addOrUpdateOsThreat(L4eThreat threat) {
        return addOrUpdate(serverValues(threat), DBThreatCategory.OS, threat.getThreatGuid());
    }

    @Override
    public String addOrUpdateConfigThreat(L4eThreat threat) {
        ContentValues values = serverValues(threat);
        values.put("details", threat.getLesClassificationDetails() == null ? null : threat.getLesClassificationDetails().toString());
        return addOrUpdate(values, DBThreatCategory.CONFIG, threat.getThreatGuid());
    }

    @Override
    public String addOrUpdateBlacklistedAppThreat(L4eThreat threat) {
        if (threat.getThreatGuid() == null || threat.getPackageName() == null) {
            return null;
        }
        ContentValues values = BlacklistedThreatDao.toContentValues(threat);
        SQLiteDatabase db = db();
        if (db.update("blacklisted_threats", values, "guid=?", new String[]{threat.getThreatGuid()}) == 0) {
            db.insertOrThrow("blacklisted_threats", null, values);
        }
        return URIUtils.getAppUriFromPackageName(threat.getPackageName());
    }

    @Override
    public String addOrUpdateNetworkThreat(NetworkThreat threat) {
        ContentValues values = new ContentValues();
        values.put("name", threat.networkName);
        values.put("classification", new Gson().toJson(threat.classifications));
        values.put("detected_at", threat.detectedAt.getDate().getTime());
        values.putNull("closed_at");
        values.put("detection_scope", IThreatData.DetectionScope.LOCAL.getValue());
        values.put("assessment_id", threat.assessmentId);
        values.put("client_response", threat.clientResponse);
        values.put("policy_version", threat.policyVersion);
        return addOrUpdate(values, DBThreatCategory.NETWORK, threat.threatGuid);
    }

    @Override
    public void resolveAllNetworkThreats() {
        ContentValues values = new ContentValues();
        values.put("closed_at", System.currentTimeMillis());
        db().update("threats", values, "category=? AND closed_at IS NULL", new String[]{DBThreatCategory.NETWORK.name()});
    }

    @Override
    public boolean isSynced(String guid, SyncType syncType) {
        return new SyncedThreatDao(db()).isSynced(guid, syncType);
    }

    @Override
    public void addSyncedThreat(String guid, SyncType syncType) {
        ContentValues values = new ContentValues();
        values.put("guid", guid);
        values.put("sync_type", syncType.name());
        db().insertWithOnConflict("synced_threats", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Updates the threat of this category with the server guid, or adds it under a new local guid.
     */
    private String addOrUpdate(ContentValues values, DBThreatCategory category, String guid) {
        if (guid == null) {
            return null;
        }
        SQLiteDatabase db = db();
        String[] args = {guid, category.name()};
        if (db.update("threats", values, "guid=? AND category=?", args) == 0) {
            values.put("guid", guid);
            values.put("category", category.name());
            values.put("local_guid", UUID.randomUUID().toString());
            db.insertOrThrow("threats", null, values);
        }
        List<IThreatData> stored = queryThreats("guid=? AND category=?", args);
        return stored.isEmpty() ? null : stored.get(0).getUri();
    }

    private static ContentValues serverValues(L4eThreat threat) {
        ContentValues values = new ContentValues();
        values.put("name", threat.getLesClassification());
        values.put("classification", classificationOf(threat.getLesClassificationEnum()).name());
        values.put("detected_at", threat.getDetectedAt() == null ? System.currentTimeMillis() : threat.getDetectedAt().getDate().getTime());
        if (threat.isOpen()) {
            values.putNull("closed_at");
        } else {
            values.put("closed_at", threat.getClosedAt() == null ? System.currentTimeMillis() : threat.getClosedAt().getDate().getTime());
        }
        values.put("action_type", threat.getActionType() == null ? 0 : threat.getActionType().getNumberVal());
        values.put("detection_scope", IThreatData.DetectionScope.REMOTE.getValue());
        values.put("severity", threat.getSeverity());
        return values;
    }

    private static ContentValues values(ThreatData threat, DBThreatCategory category) {
        ContentValues values = new ContentValues();
        values.put("category", category.name());
        values.put("local_guid", threat.getLocalGuid());
        values.put("guid", threat.getThreatGuid());
        values.put("detected_at", threat.getDetectedAt() == null ? null : threat.getDetectedAt().getTime());
        values.put("closed_at", threat.getClosedAt() == null ? null : threat.getClosedAt().getTime());
        values.put("user_ignored", threat.isUserIgnored() ? 1 : 0);
        values.put("action_type", threat.getActionType());
        values.put("detection_scope", threat.getDetectionScope());
        values.put("severity", threat.getSeverity());
        return values;
    }

    private static Classification classificationOf(Integer value) {
        if (value != null) {
            for (Classification classification : Classification.values()) {
                if (classification.getValue() == value) {
                    return classification;
                }
            }
        }
        return Classification.UNKNOWN;
    }

    private static String localGuidOf(String uri) {
        if (ThreatTypeDetector.isOsThreat(uri)) {
            return uri.substring(ThreatTypeDetector.OS_URI_PREFIX.length());
        } else if (ThreatTypeDetector.isConfigThreat(uri)) {
            return uri.substring(ThreatTypeDetector.CONFIG_URI_PREFIX.length());
        } else if (ThreatTypeDetector.isNetworkThreat(uri)) {
            return uri.substring(ThreatTypeDetector.NETWORK_URI_PREFIX.length());
        }
        return null;
    }

    private List<IThreatData> queryThreats(String selection, String... args) {
        List<IThreatData> result = new ArrayList<>();
        Cursor cursor = db().query("threats", null, selection, args, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                result.add(read(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private static IThreatData read(Cursor cursor) {
        String name = string(cursor, "name");
        Date detectedAt = date(cursor, "detected_at");
        boolean userIgnored = cursor.getInt(cursor.getColumnIndexOrThrow("user_ignored")) == 1;
        Date closedAt = date(cursor, "closed_at");
        String guid = string(cursor, "guid");
        String localGuid = string(cursor, "local_guid");
        String classification = string(cursor, "classification");
        int actionType = cursor.getInt(cursor.getColumnIndexOrThrow("action_type"));
        int detectionScope = cursor.getInt(cursor.getColumnIndexOrThrow("detection_scope"));
        String severity = string(cursor, "severity");
        switch (DBThreatCategory.valueOf(string(cursor, "category"))) {
            case OS:
                return new OsThreatData(name, detectedAt, userIgnored, closedAt, guid, localGuid,
                        classification, actionType, detectionScope, severity);
            case CONFIG:
                return new ConfigThreatData(name, detectedAt, userIgnored, closedAt, guid, localGuid,
                        classification, string(cursor, "details"), actionType, detectionScope, severity);
            default:
                List<Classification> classifications =
                        new Gson().fromJson(classification, new ClassificationListType().getType());
                String response = string(cursor, "client_response");
                Response clientResponse = null;
                try {
                    clientResponse = response == null ? null : Response.valueOf(response);
                } catch (IllegalArgumentException e) {
                    // an unknown response name reads as null
                }
                return new NetworkThreatData(name, detectedAt, userIgnored, closedAt, guid, localGuid,
                        classifications, longOrNull(cursor, "assessment_id"), clientResponse,
                        longOrNull(cursor, "policy_version"), actionType, detectionScope, severity);
        }
    }

    private static String string(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static Long longOrNull(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    private static Date date(Cursor cursor, String column) {
        Long millis = longOrNull(cursor, column);
        return millis == null ? null : new Date(millis);
    }
}
