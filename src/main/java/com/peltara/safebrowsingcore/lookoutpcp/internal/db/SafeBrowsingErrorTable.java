/*
 * Stores safe browsing errors as rows keyed by type, detail, hostname and IP, and counts repeats
 * of the same key. saveError looks up a matching row and writes it back with its count raised by
 * one. It inserts the incoming error when no row matches or when the update does not touch exactly
 * one row. Null strings are written and queried as empty strings, so null and empty values share a
 * row. getAllErrors reads every row back into models, mapping stored type codes through
 * typeFromValue.
 */
package com.peltara.safebrowsingcore.lookoutpcp.internal.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;

import metrics.SafeBrowsingErrorType;

public final class SafeBrowsingErrorTable {
    public final static Logger logger = LoggerFactory.getLogger(SafeBrowsingErrorTable.class);

    /**
     * These names must match the CREATE TABLE statement in SafeBrowsingErrorStore.
     */
    private static final String TABLE_NAME = "safe_browsing_error";
    private static final String COL_TYPE = "type";
    private static final String COL_DETAIL = "detail";
    private static final String COL_HOST = "hostname";
    private static final String COL_IP = "ip";
    private static final String COL_COUNT = "count";
    private static final String COL_ENC_DNS_URL = "encrypted_dns_url";
    private static final String LOG_TAG = "[SafeBrowsingErrorDetectionTable]";

    public final SQLiteDatabase database;

    /**
     * Because nulls become empty strings, a model read back from the table carries "" where the
     * saved one had null, and the two are not equal under equals.
     */
    public static ContentValues toContentValues(SafeBrowsingErrorModel errorModel) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_TYPE, errorModel.getType().getValue());
        contentValues.put(COL_DETAIL, errorModel.getDetail() != null ? errorModel.getDetail() : "");
        contentValues.put(COL_HOST, errorModel.getHostname() != null ? errorModel.getHostname() : "");
        contentValues.put(COL_IP, errorModel.getIp() != null ? errorModel.getIp() : "");
        contentValues.put(COL_COUNT, errorModel.getCount());
        contentValues.put(COL_ENC_DNS_URL, errorModel.getEncryptedDnsUrl() != null ? errorModel.getEncryptedDnsUrl() : "");
        return contentValues;
    }

    public void saveError(SafeBrowsingErrorModel error) {
        boolean succeeded;
        // When a row exists, the incoming error's own count and encrypted DNS URL are ignored: a
        // stored count of 3 becomes 4, and the stored URL is kept.
        SafeBrowsingErrorModel exist = retrieveError(error.getType().getValue(), error.getDetail(), error.getHostname(), error.getIp());
        if (exist != null) {
            SafeBrowsingErrorModel updated = new SafeBrowsingErrorModel(exist.getType(), exist.getDetail(), exist.getHostname(), exist.getIp(), exist.getCount() + 1, exist.getEncryptedDnsUrl());
            succeeded = updateError(updated);
        } else {
            succeeded = false;
        }
        // Insertion keeps the incoming count and URL as given, and it also runs when the update
        // changed zero rows or more than one.
        if (!succeeded) {
            succeeded = addError(error);
        }
        // Failure is only logged, and the caller gets no signal.
        if (!succeeded) {
            logger.error("{} Failed to add safe browsing error to database", LOG_TAG);
        }
    }

    /** Looks up the error type for a stored value; fails if no type matches. */
    private static SafeBrowsingErrorType typeFromValue(int code) {
        // Scans every enum constant, so a code with no match ends in the NullPointerException
        // below.
        for (SafeBrowsingErrorType type : SafeBrowsingErrorType.values()) {
            if (type.getValue() == code) {
                return type;
            }
        }
        // In retrieveError this is caught and leads to an insert, while in getAllErrors it escapes
        // to the caller.
        throw new NullPointerException("Null type");
    }

    private SafeBrowsingErrorModel retrieveError(int type, String detail, String host, String ip) {
        SafeBrowsingErrorModel model = null;
        try {
            // The same empty-string substitution as in toContentValues keeps lookups matching
            // stored rows. Only the first matching row is read.
            Cursor cursor = database.query(SafeBrowsingErrorTable.TABLE_NAME, new String[]{COL_TYPE, COL_DETAIL, COL_HOST, COL_IP, COL_COUNT, COL_ENC_DNS_URL}, "type=? AND detail =? AND hostname =? AND ip =?", new String[]{String.valueOf(type),
                    detail != null ? detail : "",
                    host != null ? host : "",
                    ip != null? ip : ""}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int code = cursor.getInt(cursor.getColumnIndex(COL_TYPE));
                SafeBrowsingErrorType errtype = typeFromValue(code);
                String det = cursor.getString(cursor.getColumnIndex(COL_DETAIL));
                String hst = cursor.getString(cursor.getColumnIndex(COL_HOST));
                String hip = cursor.getString(cursor.getColumnIndex(COL_IP));
                int cnt = cursor.getInt(cursor.getColumnIndex(COL_COUNT));
                String enc = cursor.getString(cursor.getColumnIndex(COL_ENC_DNS_URL));
                model = new SafeBrowsingErrorModel(errtype, det, hst, hip, cnt, enc);
            }

            cursor.close();
        } catch (Exception exception) {
            // Any query or mapping failure yields null, so saveError falls back to inserting a new
            // row.
            logger.error("{} Error while fetching record from table: {}", LOG_TAG, exception.getMessage());
            exception.printStackTrace();
        }
        return model;
    }

    private boolean updateError(SafeBrowsingErrorModel model) {
        boolean success = false;
        ContentValues contentValues = toContentValues(model);
        // All six columns are rewritten, count included, for rows matching the four key columns.
        int records = database.update(SafeBrowsingErrorTable.TABLE_NAME, contentValues, "type=? AND detail =? AND hostname =? AND ip =?",
                new String[]{
                        String.valueOf(model.getType().getValue()),
                        model.getDetail() != null ? model.getDetail() : "",
                        model.getHostname() != null ? model.getHostname() : "",
                        model.getIp() != null ? model.getIp() : ""});

        if (records == 1) {
            success = true;
        }
        return success;

    }

    private boolean addError(SafeBrowsingErrorModel error) {
        ContentValues contentValues = toContentValues(error);
        long rows = database.insert(SafeBrowsingErrorTable.TABLE_NAME, null, contentValues);
        // SQLiteDatabase.insert returns -1 when the row could not be inserted.
        if (rows == -1L) {
            return false;
        }
        return true;
    }

    public ArrayList<SafeBrowsingErrorModel> getAllErrors() {
        // Rows come back in no particular order. Nothing here catches a failure, so a bad type
        // code aborts the whole read.
        Cursor cursor = database.query(SafeBrowsingErrorTable.TABLE_NAME, new String[] {COL_TYPE, COL_DETAIL, COL_HOST, COL_IP, COL_COUNT, COL_ENC_DNS_URL}, null, null, null, null, null);
        ArrayList<SafeBrowsingErrorModel> list = new ArrayList<>();

        while(cursor != null && cursor.moveToNext()) {
            int code = cursor.getInt(cursor.getColumnIndex(COL_TYPE));
            SafeBrowsingErrorType type = typeFromValue(code);
            String detail = cursor.getString(cursor.getColumnIndex(COL_DETAIL));
            String hostname = cursor.getString(cursor.getColumnIndex(COL_HOST));
            String ip = cursor.getString(cursor.getColumnIndex(COL_IP));
            int count = cursor.getInt(cursor.getColumnIndex(COL_COUNT));
            String dns_url = cursor.getString(cursor.getColumnIndex(COL_ENC_DNS_URL));
            list.add(new SafeBrowsingErrorModel(type, detail, hostname, ip, count, dns_url));
        }

        cursor.close();
        return list;
    }

    public SafeBrowsingErrorTable(SQLiteDatabase database) {
        this.database = database;
    }

}
