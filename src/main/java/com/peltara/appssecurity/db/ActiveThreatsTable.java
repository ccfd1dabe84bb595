/*
 * Reads and writes rows of the active_threats SQLite table as ResourceData objects. queryCursor
 * builds a WHERE clause from optional filters and wraps the result in a ResourceDataCursor.
 * queryResourceData and findByUri use the shared SecurityDB connection, read the rows and close
 * the cursor in a finally block. saveResourceData updates the row keyed by uri, inserting it when
 * none matched, inside one transaction, and existsByGuid checks for a row with a given guid.
 * Errors are logged and turned into null, false or an empty list rather than thrown.
 */
package com.peltara.appssecurity.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.peltara.appssecurity.security.ResourceData;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.AssessmentType;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public final class ActiveThreatsTable {
    public final static Logger logger = LoggerFactory.getLogger(ActiveThreatsTable.class);
    private static final String TABLE_NAME = "active_threats";
    public static final String COL_SEVERITY = "severity";
    public static final String COL_ASSESSMENT_TYPE = "assessment_type";

    /**
     * Each non-null filter adds one condition, joined with AND in the order type, severity,
     * ignored. For example, type ID 3, severity value 2 and ignored false give "assessment_type =
     * 3 AND severity >= 2 AND ignored = 0". Severity matches that level and every higher one. With
     * all three null the clause stays empty and the query applies no filter. Returns null if the
     * query fails, and the caller must close any cursor it gets.
     */
    public static ResourceDataCursor queryCursor(SQLiteDatabase db, Assessment.Severity severity,
                                                AssessmentType assessmentType, Boolean ignored) {
        try {
            boolean conditionAdded = false;
            String where = "";
            if (assessmentType != null) {
                where = COL_ASSESSMENT_TYPE + " = " + assessmentType.getID();
                conditionAdded = true;
            }
            if (severity != null) {
                String sevCond = COL_SEVERITY + " >= " + severity.getValue();
                if (conditionAdded) {
                    where += " AND ";
                }
                where += sevCond;
                conditionAdded = true;
            }
            if (ignored != null) {
                String ignoredCond = "ignored = " + (ignored ? 1 : 0);
                if (conditionAdded) {
                    where += " AND ";
                }
                where += ignoredCond;
            }

            return new ResourceDataCursor(db.query(TABLE_NAME, null, where, null, null, null, null));
        }
        catch (Exception e) {
            logger.warn("ResourceDataTable error", e);
            return null;
        }
    }

    /**
     * Returns an empty list, not null, when the query fails or matches nothing.
     */
    public static ArrayList<ResourceData> queryResourceData(AssessmentType assessmentType,
                                                  Assessment.Severity severity,
                                                  Boolean ignored) {
        SQLiteDatabase db = SecurityDB.getInstance().getDB();
        ArrayList<ResourceData> list = new ArrayList<ResourceData>();
        ResourceDataCursor cursor = null;
        try {

            cursor = queryCursor(db, severity, assessmentType, ignored);

            if (cursor != null) {
                list = cursor.readAll();
            }
        }
        catch (Exception e) {
            logger.error("ResourceDataTable error", e);
        }
        finally {
            // closeCursor accepts null, so this is reached even when queryCursor returned null.
            closeCursor(cursor);
        }

        return list;
    }

    public static void closeCursor(ResourceDataCursor cursor) {
        if (cursor != null) {
            cursor.cursor.close();
        }
    }

    public static ResourceData findByUri(String uri) {
        SQLiteDatabase db = SecurityDB.getInstance().getDB();
        ResourceData fingerprint = null;
        ResourceDataCursor cursor = null;
        try {

            // The uri is bound as a parameter, and only the first matching row is read.
            cursor = new ResourceDataCursor(db.query(TABLE_NAME, null, "uri=?", new String[]{uri}, null, null, null));
            try {
                if (cursor.cursor.moveToFirst()) {
                    fingerprint = (ResourceData) cursor.readRow();
                }
            }
            catch (SQLiteException e) {
                CursorRowReader.logger.error("Cursor exception", e);
            }
        }
        catch (Exception e) {
            logger.error("ActiveThreatsTable error", e);
        }
        finally {
            closeCursor(cursor);
        }

        return fingerprint;
    }

    public static boolean saveResourceData(SQLiteDatabase db, ResourceData resourceData) {
        long rowId = -1;
        boolean success = true;

        ContentValues initialValues = ResourceDataCursor.toContentValues(resourceData);
        db.beginTransaction();
        try {
            // The result is the number of rows changed: 0 means no row has this uri and 1 is a
            // normal update. CONFLICT_ABORT makes a constraint violation throw, which is logged
            // below.
            rowId = db.updateWithOnConflict(TABLE_NAME, initialValues, "uri=?", new String[]{resourceData.getUri()}, SQLiteDatabase.CONFLICT_ABORT);

            // replace returns the new row ID, or -1 on failure, which the check after the
            // transaction turns into false.
            if (rowId == 0) {
                // row doesn't exist, so insert it
                rowId = db.replace(TABLE_NAME, null, initialValues);
            } else if (rowId != 1) {
                // more than one row matched the uri
                logger.error("Tried to update ResourceData for:" + resourceData.getUri() + ", for multiple rows");
                // Returning here skips setTransactionSuccessful, so endTransaction in finally
                // rolls the multi-row update back.
                return false;
            }

            logger.debug("Saved ResourceData for:" + resourceData.getUri());
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            logger.warn("Couldn't save resource to DB", e);
        }
        finally {
            db.endTransaction();
        }

        // rowId is still -1 only when the update threw or the insert failed. Any other value is
        // reported as saved.
        if (rowId == -1) {
            success = false;
        }

        return success;
    }

    public static boolean existsByGuid(SQLiteDatabase database, String guid) {
        // Null, empty or whitespace-only guids are reported as absent without running a query.
        if(StringUtils.isBlank(guid)) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, null, "guid = ?", new String[]{guid}, null, null, null);

            if( cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception ex) {
            logger.error("Unable to query ActiveThreatTable", ex);
        } finally {
            if(cursor!=null)  cursor.close();
        }
        return false;

    }
}
