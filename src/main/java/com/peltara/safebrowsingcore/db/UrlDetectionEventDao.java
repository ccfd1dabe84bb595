/*
 * Reads and writes URL detection events in the safe_browsing_detection table of the database it is
 * given. Events are turned into column values by toContentValues, and query results are turned
 * back into models by readEvents, which maps stored integer codes back to URLReportingReason and
 * URLDeviceResponse constants. saveEvent first looks for an existing row, by threat guid when the
 * event has one and otherwise by url and reason, and merges the new event into that row; if no row
 * matches or the update fails it inserts a new row.
 */
package com.peltara.safebrowsingcore.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse;
import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public final class UrlDetectionEventDao {
    public static final Logger logger = LoggerFactory.getLogger(UrlDetectionEventDao.class);
    public final SQLiteDatabase database;

    public UrlDetectionEventDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Builds the values for both insert and update; all eight data columns are set, so an update
     * rewrites the whole row.
     */
    public static ContentValues toContentValues(UrlDetectionEventModel event) {
        ContentValues values = new ContentValues();
        values.put("url", event.getDetectionUrl().replace("://www.", "://"));
        String key = "url_reporting_reason";
        int code = event.getUrlReportingReason().getValue();
        Integer boxedCode = code;
        values.put(key, boxedCode);
        key = "url_device_response";
        code = event.getUrlDeviceResponse().getValue();
        boxedCode = code;
        values.put(key, boxedCode);
        values.put("url_policy_guid", event.getPolicyGuid());
        // Stored as epoch milliseconds so rows can be ordered and compared numerically by
        // detected_at.
        values.put("detected_at", event.getDetectedAt().getTime());
        // readEvents reads this column back as true only when the stored integer is exactly 1.
        values.put("submitted_for_review", event.getSubmittedForReview());
        values.put("threat_guid", event.getThreatGuid());
        values.put("severity", event.getSeverity());

        return values;
    }

    /**
     * Consumes the cursor from its current position to the end but does not close it; each caller
     * closes the cursor after this returns.
     */
    public static ArrayList readEvents(Cursor cursor) {
        ArrayList events = new ArrayList();

        while(cursor.moveToNext()) {
            UrlDetectionEventModel.Builder builder = UrlDetectionEventModel.builder().detectionUrl(cursor.getString(cursor.getColumnIndex("url")));
            int value = cursor.getInt(cursor.getColumnIndex("url_reporting_reason"));
            URLReportingReason[] reasons = URLReportingReason.values();
            URLReportingReason reason = null;
            int reasonCount = reasons.length;

            // Linear search over the enum constants; a stored code that no constant has leaves
            // reason null in the built event.
            for(int i = 0; i < reasonCount; ++i) {
                URLReportingReason candidate = reasons[i];
                if (candidate.getValue() == value) {
                    reason = candidate;
                    break;
                }
            }

            // The device response is mapped the same way, and an unknown code likewise yields a
            // null response.
            builder = builder.urlReportingReason(reason);
            value = cursor.getInt(cursor.getColumnIndex("url_device_response"));
            URLDeviceResponse[] responses = URLDeviceResponse.values();
            URLDeviceResponse response = null;
            int responseCount = responses.length;

            for(int i = 0; i < responseCount; ++i) {
                URLDeviceResponse candidate = responses[i];
                if (candidate.getValue() == value) {
                    response = candidate;
                    break;
                }
            }

            String policyGuid = cursor.getString(cursor.getColumnIndex("url_policy_guid"));
            // A null column is read as 0 by getLong, giving a date at the epoch.
            java.util.Date detectedAt = new java.util.Date(cursor.getLong(cursor.getColumnIndex("detected_at")));

            boolean submittedForReview;
            if (cursor.getInt(cursor.getColumnIndex("submitted_for_review")) == 1) {
                submittedForReview = true;
            } else {
                submittedForReview = false;
            }

            String threatGuid = cursor.getString(cursor.getColumnIndex("threat_guid"));
            String severity = cursor.getString(cursor.getColumnIndex("severity"));
            events.add(builder.urlDeviceResponse(response).policyGuid(policyGuid).detectedAt(detectedAt).submittedForReview(submittedForReview).threatGuid(threatGuid).severity(severity).build());
        }

        return events;
    }

    /**
     * Returns every stored event, newest first, with no filter or limit.
     */
    public final ArrayList getAllEvents() {
        Cursor cursor = this.database.query("safe_browsing_detection", new String[]{"url", "url_reporting_reason", "url_device_response", "url_policy_guid", "detected_at", "submitted_for_review", "threat_guid", "severity"}, (String)null, (String[])null, (String)null, (String)null, "detected_at DESC");
        ArrayList events = readEvents(cursor);
        cursor.close();
        return events;
    }

    public final ArrayList getEventsByReason(int reasonCode) {
        SQLiteDatabase database = this.database;
        String table = "safe_browsing_detection";
        String[] columns = new String[]{"url", "url_reporting_reason", "url_device_response", "url_policy_guid", "detected_at", "submitted_for_review", "threat_guid", "severity"};
        String selection = "url_reporting_reason=?";
        // The reason code is bound as text; SQLite compares it against the INTEGER column by
        // numeric affinity.
        String[] selectionArgs = new String[]{String.valueOf(reasonCode)};
        String orderBy = "detected_at DESC";

        Cursor cursor = database.query(table, columns, selection, selectionArgs, null, null, orderBy);
        ArrayList events = readEvents(cursor);
        cursor.close();
        return events;
    }

    /**
     * Retrieves at most 5 events with the given reason that were detected before notBefore, newest first
     * @param reasonCode value of the reporting reason
     * @param notBefore events detected at or after this date are left out
     * @return the matching events
     */
    public final ArrayList getEventsByReasonSince(int reasonCode, Date notBefore) {
        SQLiteDatabase database = this.database;
        String table = "safe_browsing_detection";
        String[] columns = new String[]{"url", "url_reporting_reason", "url_device_response", "url_policy_guid", "detected_at", "submitted_for_review", "threat_guid", "severity"};
        String selection = "url_reporting_reason=? AND detected_at<?";
        // The cut-off is bound as epoch milliseconds to match how detected_at is stored.
        String[] selectionArgs = new String[]{String.valueOf(reasonCode), String.valueOf(notBefore.getTime())};
        // This query overload has no limit argument, so the limit is appended to the order text,
        // giving "ORDER BY detected_at DESC LIMIT 5" in the final statement.
        String limit = "5";
        String orderBy = "detected_at DESC LIMIT " + limit;

        Cursor cursor = database.query(table, columns, selection, selectionArgs, null, null, orderBy);
        ArrayList events = readEvents(cursor);
        cursor.close();
        return events;
    }

    /**
     * Returns true when a row was updated or inserted, false when the event lacks a url or reason
     * or when the insert fails.
     */
    public final boolean saveEvent(UrlDetectionEventModel event) {
        UrlDetectionEventModel matchingEventByUrl;
        long matchingRowId = -1L;
        // A null or empty url, or a null reason, is rejected before any query runs.
        if (StringUtils.isEmpty(event.getDetectionUrl()) || event.getUrlReportingReason() == null) {
            return false;
        }

        // Events without a threat guid are matched by url and reason; events with one are matched
        // only by threat_guid.
        if (event.getThreatGuid() == null) {
            String[] columns = new String[]{"url", "url_reporting_reason", "url_device_response", "url_policy_guid", "detected_at", "submitted_for_review", "threat_guid", "severity", "rowid"};
            // The url is bound as an argument so its characters cannot change the statement
            String[] selectionArgs = new String[]{"%" + event.getDetectionUrl().replace("://www.", "://") + "%", String.valueOf(event.getUrlReportingReason().getValue())};
            // With "%" on both sides the pattern matches any stored url that contains the
            // normalized url; only the first row the cursor returns is used.
            String whereClause = "url LIKE ? AND url_reporting_reason =?";
            Cursor cursor = this.database.query("safe_browsing_detection", columns, whereClause, selectionArgs, (String)null, (String)null, (String)null);
            if (cursor.moveToFirst()) {
                // Index 8 is "rowid", the last entry of the columns array, used later to update
                // exactly that row.
                matchingRowId = cursor.getLong(8);
                UrlDetectionEventModel.Builder builder = UrlDetectionEventModel.builder().detectionUrl(cursor.getString(cursor.getColumnIndex("url")));
                int value = cursor.getInt(cursor.getColumnIndex("url_reporting_reason"));
                URLReportingReason[] reasons = URLReportingReason.values();
                URLReportingReason reason = null;
                int reasonCount = reasons.length;

                for(int i = 0; i < reasonCount; ++i) {
                    URLReportingReason candidate = reasons[i];
                    if (candidate.getValue() == value) {
                        reason = candidate;
                        break;
                    }
                }

                builder = builder.urlReportingReason(reason);
                value = cursor.getInt(cursor.getColumnIndex("url_device_response"));
                URLDeviceResponse[] responses = URLDeviceResponse.values();
                URLDeviceResponse response = null;
                int responseCount = responses.length;

                for(int i = 0; i < responseCount; ++i) {
                    URLDeviceResponse candidate = responses[i];
                    if (candidate.getValue() == value) {
                        response = candidate;
                        break;
                    }
                }

                // The matched row is rebuilt into a model so its url, reason and response can be
                // kept when merging.
                matchingEventByUrl = builder.urlDeviceResponse(response)
                        .policyGuid(cursor.getString(cursor.getColumnIndex("url_policy_guid")))
                        .detectedAt(new java.util.Date(cursor.getLong(cursor.getColumnIndex("detected_at"))))
                        .submittedForReview(cursor.getInt(cursor.getColumnIndex("submitted_for_review")) == 1)
                        .threatGuid(cursor.getString(cursor.getColumnIndex("threat_guid")))
                        .severity(cursor.getString(cursor.getColumnIndex("severity"))).build();
            } else {
                matchingEventByUrl = null;
            }
            cursor.close();
        } else {
            String[] columns = new String[]{"url", "url_reporting_reason", "url_device_response", "url_policy_guid", "detected_at", "submitted_for_review", "threat_guid", "severity", "rowid"};
            String threatGuid = String.valueOf(event.getThreatGuid());
            String[] selectionArgs = new String[]{threatGuid};
            // Rows are looked up by threat_guid alone, regardless of url or reason.
            String whereClause = "threat_guid =?";
            Cursor cursor = this.database.query("safe_browsing_detection", columns, whereClause, selectionArgs, (String)null, (String)null, (String)null);
            if (cursor.moveToFirst()) {
                matchingRowId = cursor.getLong(8);
                UrlDetectionEventModel.Builder builder = UrlDetectionEventModel.builder().detectionUrl(cursor.getString(cursor.getColumnIndex("url")));
                int value = cursor.getInt(cursor.getColumnIndex("url_reporting_reason"));
                URLReportingReason[] reasons = URLReportingReason.values();
                URLReportingReason reason = null;
                int reasonCount = reasons.length;

                for(int i = 0; i < reasonCount; ++i) {
                    URLReportingReason candidate = reasons[i];
                    if (candidate.getValue() == value) {
                        reason = candidate;
                        break;
                    }
                }

                builder = builder.urlReportingReason(reason);
                value = cursor.getInt(cursor.getColumnIndex("url_device_response"));
                URLDeviceResponse[] responses = URLDeviceResponse.values();
                URLDeviceResponse response = null;
                int responseCount = responses.length;

                for(int i = 0; i < responseCount; ++i) {
                    URLDeviceResponse candidate = responses[i];
                    if (candidate.getValue() == value) {
                        response = candidate;
                        break;
                    }
                }

                matchingEventByUrl = builder.urlDeviceResponse(response)
                        .policyGuid(cursor.getString(cursor.getColumnIndex("url_policy_guid")))
                        .detectedAt(new java.util.Date(cursor.getLong(cursor.getColumnIndex("detected_at"))))
                        .submittedForReview(cursor.getInt(cursor.getColumnIndex("submitted_for_review")) == 1)
                        .threatGuid(cursor.getString(cursor.getColumnIndex("threat_guid")))
                        .severity(cursor.getString(cursor.getColumnIndex("severity"))).build();
            } else {
                matchingEventByUrl = null;
            }
            cursor.close();
        }

        boolean didUpdate = false;
        // When a row matched, the new event is merged into it instead of adding a duplicate row.
        if (matchingEventByUrl != null) {
            // Once an event has been submitted for review it stays submitted: false in the new
            // event never clears a stored true.
            boolean submittedForReview = event.getSubmittedForReview() || matchingEventByUrl.getSubmittedForReview();
            // The stored url, reason and response are kept, while detection time, policy guid,
            // threat guid and severity come from the new event.
            UrlDetectionEventModel updatedEvent = UrlDetectionEventModel.builder(matchingEventByUrl).detectedAt(event.getDetectedAt()).policyGuid(event.getPolicyGuid()).submittedForReview(submittedForReview).threatGuid(event.getThreatGuid()).severity(event.getSeverity()).build();
            String[] values = new String[]{String.valueOf(matchingRowId)};
            ContentValues readerSql = toContentValues(updatedEvent);
            // The update must change exactly the matched row. If it does not, a new row is
            // inserted instead.
            if (this.database.update("safe_browsing_detection", readerSql, "rowid=?", values) == 1) {
                didUpdate = true;
            }
        }

        // Reached when nothing matched or the update did not change exactly one row; the original
        // event, not the merged one, is then inserted.
        if (!didUpdate) {
            ContentValues contentValues = toContentValues(event);
            // insert returns -1 on failure, which is logged and reported as false.
            if (this.database.insert("safe_browsing_detection", (String)null, contentValues) == -1L) {
                logger.warn("Failed to add Url detection event to database");
                didUpdate = false;
            } else {
                didUpdate = true;
            }
        }

        return didUpdate;
    }
}
