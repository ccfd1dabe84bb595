/*
 * Reads and writes rows of the blacklisted_threats SQLite table. toContentValues maps an L4eThreat
 * to column values and stores dates as Iso8601Date strings, which queryThreats parses back into
 * BlacklistedAppThreatData. Static where-clause strings select rows by the state column and are
 * built once from ThreatStates codes. The instance only wraps a database handle supplied by the
 * caller.
 */
package com.peltara.threatcore.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.peltara.androidcommons.util.Iso8601Date;
import com.peltara.androidcommons.util.URIUtils;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.threatcore.L4eThreat;
import com.peltara.threatcore.model.BlacklistedAppThreatData;

import java.text.ParseException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public final class BlacklistedThreatDao {

    public static final Logger logger = LoggerFactory.getLogger(BlacklistedThreatDao.class);
    /**
     * Matches the state column against ThreatStates.code(1); count uses it.
     */
    public static final String activeClause = "state=" + ThreatStates.code(1);
    public static final String resolvedClause;
    public static final String activeForPackageClause;

    static {
        ThreatStates.code(2);
        // Matches the state column against ThreatStates.code(3).
        resolvedClause = "state=" + ThreatStates.code(3);
        // This is only a prefix: the caller must append the package value, quoted as SQL text,
        // before using it as a where clause.
        activeForPackageClause = activeClause + " AND package_name=";
    }

    public final SQLiteDatabase database;

    public BlacklistedThreatDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Static, so it needs no database. user_ignored is always written as 0, so an update built
     * from these values resets the ignored flag.
     */
    public static ContentValues toContentValues(L4eThreat threat) {
        ContentValues values = new ContentValues();
        values.put("package_name", threat.getPackageName());
        values.put("app_name", threat.getAppName());
        values.put("package_path", threat.getFileSystemPath());
        values.put("detected_at", threat.getDetectedAt().toString());
        values.put("guid", threat.getThreatGuid());
        values.put("threat_id", threat.getThreatId());
        values.put("state", threat.getState());
        values.put("response", threat.getResponse());
        values.put("description", threat.getDescription());
        values.put("details", threat.getPolicyViolationsNames());
        values.put("action_type", threat.getActionType().getNumberVal());
        values.put("user_ignored", 0);
        values.put("severity", threat.getSeverity());

        // Version and signer are added only when classification details exist. Otherwise the keys
        // are absent, so an insert leaves the column default and an update keeps the stored value.
        if (threat.getLesClassificationDetails() != null) {
            values.put(
                    "app_version", threat.getLesClassificationDetails().getVersion());
            values.put(
                    "app_signer", threat.getLesClassificationDetails().getSigner());
        }
        Iso8601Date closedAt = threat.getClosedAt();
        // An open threat gets closed_at written explicitly as SQL NULL, so an update clears an
        // earlier close time.
        if (closedAt != null) {
            values.put("closed_at", closedAt.toString());
        } else {
            values.putNull("closed_at");
        }
        return values;
    }

    /**
     * Counts only the rows that match activeClause.
     */
    public final long count() {
        return DatabaseUtils.queryNumEntries(
                database, "blacklisted_threats", activeClause);
    }

    public final String getAppUriByThreatId(long id) {
        String packageName = null;
        String appUri = null;
        String[] columns = {BaseColumns._ID, "package_name"};
        String quaryString = "threat_id=?";
        String[] selectionArgs = {String.valueOf(id)};
        Cursor cursor =
                database.query(
                        "blacklisted_threats", columns, quaryString, selectionArgs, null, null, null);
        // Only the first matching row is used; with no row or a null package name the method
        // returns null.
        if (cursor.moveToFirst()) {
            packageName = cursor.getString(cursor.getColumnIndex("package_name"));
        }
        cursor.close();
        if (packageName != null) {
            appUri = URIUtils.getAppUriFromPackageName(packageName);
        }
        return appUri;
    }

    /**
     * whereClause is passed as is with no selection arguments, so any value in it must already be
     * escaped; a null clause selects every row.
     */
    public final ArrayList<BlacklistedAppThreatData> queryThreats(String whereClause) {
        ArrayList<BlacklistedAppThreatData> threats = new ArrayList<BlacklistedAppThreatData>();
        String[] columns = {
                BaseColumns._ID,
                "app_name",
                "package_name",
                "package_path",
                "detected_at",
                "user_ignored",
                "closed_at",
                "guid",
                "details",
                "action_type",
                "description",
                "response",
                "severity",
                "app_version",
                "app_signer"
        };
        Cursor cursor =
                database.query("blacklisted_threats", columns, whereClause, null, null, null, null);
        while (cursor.moveToNext()) {
            String appName =
                    cursor.getString(
                            cursor.getColumnIndex("app_name"));
            String packageName =
                    cursor.getString(
                            cursor.getColumnIndex("package_name"));
            String uri = URIUtils.getAppUriFromPackageName(packageName);
            String packagePath =
                    cursor.getString(
                            cursor.getColumnIndex("package_path"));
            String dateStr =
                    cursor.getString(
                            cursor.getColumnIndex("detected_at"));
            Iso8601Date detectedAt;
            try {
                // A row whose detected_at string does not parse is logged and left out of the
                // result.
                detectedAt = new Iso8601Date(dateStr);
            } catch (ParseException e) {
                logger.error("Can not parse detection date " + dateStr);
                continue;
            }
            // Only the stored value 1 counts as ignored; any other value reads as not ignored.
            boolean userIgnored = cursor.getInt(
                    cursor.getColumnIndex("user_ignored")) == 1;
            dateStr =
                    cursor.getString(
                            cursor.getColumnIndex("closed_at"));
            String guid =
                    cursor.getString(
                            cursor.getColumnIndex("guid"));
            String details =
                    cursor.getString(
                            cursor.getColumnIndex("details"));
            int actionType = cursor.getInt(cursor
                    .getColumnIndex("action_type"));
            String description = cursor.getString(cursor
                    .getColumnIndex("description"));
            int response = cursor.getInt(cursor
                    .getColumnIndex("response"));

            String severity =
                    cursor.getString(
                            cursor.getColumnIndex("severity"));
            String appVersion =
                    cursor.getString(
                            cursor.getColumnIndex("app_version"));
            String appSigner =
                    cursor.getString(
                            cursor.getColumnIndex("app_signer"));

            Iso8601Date closedAt = null;
            // A blank or NULL closed_at means the threat is open. A non-blank value that fails to
            // parse drops the whole row, as a bad detection date does.
            if (!StringUtils.isBlank(dateStr)) {
                try {
                    closedAt = new Iso8601Date(dateStr);
                } catch (ParseException e) {
                    logger.error("Can not parse closed date " + dateStr);
                    continue;
                }
            }
            // The threat id is fixed as blacklisted_app instead of being read from the threat_id
            // column.
            BlacklistedAppThreatData threat =
                    new BlacklistedAppThreatData(
                            uri,
                            appName,
                            packagePath,
                            detectedAt.getDate(),
                            userIgnored,
                            closedAt == null ? null : closedAt.getDate(),
                            guid,
                            "blacklisted_app",
                            details,
                            actionType,
                            description,
                            response,
                            severity,
                            packageName,
                            appVersion,
                            appSigner);
            threats.add(threat);
        }
        // Closed only after every row has been read, including rows skipped by continue.
        cursor.close();
        return threats;
    }
}
