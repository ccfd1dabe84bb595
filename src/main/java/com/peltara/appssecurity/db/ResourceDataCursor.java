package com.peltara.appssecurity.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.peltara.androidcommons.util.DateUtils;
import com.peltara.appssecurity.security.ResourceData;
import com.peltara.security.threatnet.kb.Assessment;

import org.json.JSONObject;

import java.text.ParseException;
import java.util.Date;

/**
 * Reads ResourceData rows of the scannable_resource and active_threats tables, and makes the
 * values such a row is written from.
 */
public final class ResourceDataCursor extends CursorRowReader<ResourceData> {

    public ResourceDataCursor(Cursor cursor) {
        super(cursor);
    }

    @Override
    public ResourceData readRow() {
        ResourceData resourceData = new ResourceData(getString("hash"), getString("uri"));
        try {
            resourceData.setData(new JSONObject(getString("data")));
        } catch (Exception e) {
            logger.error("Error creating JSONObject", e);
        }
        Integer index = getColumnIndex("_id");
        if (index != null && !cursor.isNull(index)) {
            resourceData.setIncidentId(cursor.getLong(index));
        }
        index = getColumnIndex("ota_version");
        if (index != null) {
            resourceData.setPolicyVersion(cursor.getLong(index));
        }
        resourceData.setCreatedAt(date(getString("created_at")));
        resourceData.setInstallIntentObservedTimestamp(date(getString("install_intent_observed_timestamp")));
        resourceData.setDisplayName(getString("display_name"));
        resourceData.setGuid(getString("guid"));
        return resourceData;
    }

    private static Date date(String value) {
        try {
            return value == null ? null : DateUtils.serverIso8601ToDate(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The row of resourceData; a new record gets its incident id (_id) and creation time from the table. */
    public static ContentValues toContentValues(ResourceData resourceData) {
        ContentValues values = new ContentValues();
        if (resourceData.getIncidentId() != null) {
            values.put("_id", resourceData.getIncidentId());
        }
        values.put("uri", resourceData.getUri());
        values.put("hash", resourceData.getFileHash() == null ? "" : resourceData.getFileHash());
        values.put("data", resourceData.getData().toString());
        values.put("ignored", resourceData.isIgnored() ? 1 : 0);
        values.put("ota_version", resourceData.getPolicyVersion());
        values.put("display_name", resourceData.getDisplayName());
        values.put("guid", resourceData.getGuid());
        Assessment assessment = resourceData.getFirstAssessment();
        values.put("assessment_type", assessment == null || assessment.getType() == null ? null : assessment.getType().getID());
        values.put("severity", assessment == null || assessment.getSeverity() == null ? null : assessment.getSeverity().getValue());
        Date observed = resourceData.getInstallIntentObservedTimestamp();
        values.put("install_intent_observed_timestamp", observed == null ? null : DateUtils.dateToServerIso8601(observed));
        return values;
    }
}
