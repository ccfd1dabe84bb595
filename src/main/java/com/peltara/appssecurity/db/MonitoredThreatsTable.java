/*
 * Records which incident IDs are monitored, in the monitored_threats table of the shared
 * SecurityDB connection. hasMonitoredIncident checks whether a row with the ID exists, and
 * addMonitoredIncident inserts one. The class is marked not thread-safe.
 */
package com.peltara.appssecurity.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class MonitoredThreatsTable
{
    public static final Logger logger = LoggerFactory.getLogger(MonitoredThreatsTable.class);

    private static final String TABLE_NAME = "monitored_threats";
    protected static final String COL_INCIDENT_ID = "incident_id";

    public static boolean hasMonitoredIncident(long incidentId)
    {
        SQLiteDatabase db = SecurityDB.getInstance().getDB();
        // The ID is a long, so it goes straight into the WHERE clause as a number.
        String where = COL_INCIDENT_ID + "=" + incidentId;
        Cursor cursor = null;

        try
        {
            cursor = db.query(TABLE_NAME, null, where, null, null, null, null);
        }
        catch (Exception e)
        {
            logger.error( "Unable to query MonitoredThreatsTable", e);
        }

        // A failed query leaves cursor null and is reported as not monitored.
        if (cursor != null)
        {
            boolean exists = (cursor.getCount() > 0);
            cursor.close();
            return exists;
        }

        return false;
    }

    public static long addMonitoredIncident(long incidentId)
    {
        long added;
        ContentValues values = new ContentValues();
        values.put(COL_INCIDENT_ID, incidentId);

        try
        {
            SQLiteDatabase db = SecurityDB.getInstance().getDB();
            // With CONFLICT_IGNORE a constraint conflict skips the row instead of throwing. Any
            // exception is logged and reported as -1.
            added = db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
        catch (Exception e) {
            added = -1;
            logger.error("Exception adding monitored incident", e);
        }

        return added;
    }
}
