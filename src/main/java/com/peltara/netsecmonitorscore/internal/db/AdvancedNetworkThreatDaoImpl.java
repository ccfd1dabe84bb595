/*
 * Maps rows of the AdvancedNetworkThreat table to and from AdvancedNetworkThreat objects, using
 * the database passed to the constructor. Writes (insert and deleteThreat) each run in their own
 * transaction, through the insertion adapter and the delete statement that are built once in the
 * constructor. Reads take a pooled RoomSQLiteQuery, run it on a cursor and convert each row by
 * looking up its columns by name. The three readers share the same row conversion and differ only
 * in the WHERE clause and in whether one row or every row is taken. Every cursor, query and
 * statement is released in a finally block, so a failure part way through does not leave them
 * open.
 */
package com.peltara.netsecmonitorscore.internal.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.peltara.bluffdale.enums.Response;
import com.peltara.netsecmonitorscore.AdvancedNetworkThreat;
import com.peltara.netsecmonitorscore.internal.NetSecMonitorType;
import com.peltara.netsecmonitorscore.internal.NetworkType;

import java.util.ArrayList;

public final class AdvancedNetworkThreatDaoImpl implements AdvancedNetworkThreatDao {
    /**
     * Used by every method for transactions and queries; the two helpers below are bound to the
     * same database.
     */
    public final RoomDatabase database;
    public final AdvancedNetworkThreatInsertionAdapter insertionAdapter;
    /**
     * Reused on every deleteThreat call, so each acquire must be matched by a release.
     */
    public final AdvancedNetworkThreatDeleteQuery deleteQuery;

    /**
     * Both helpers are built eagerly against the given database, so the DAO can write as soon as
     * it exists.
     */
    public AdvancedNetworkThreatDaoImpl(NetworkSecurityMonitorsDatabase network_security_monitors_database) {
        this.database = network_security_monitors_database;
        this.insertionAdapter = new AdvancedNetworkThreatInsertionAdapter(network_security_monitors_database);
        this.deleteQuery = new AdvancedNetworkThreatDeleteQuery(network_security_monitors_database);
    }

    @Override
    public final int deleteThreat(long firstValue, long secondValue) {
        // Room check that throws if the calling thread is inside a suspending transaction, because
        // this call blocks.
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.deleteQuery.acquire();
        // Arguments bind by 1-based position into the delete statement's placeholders, in argument
        // order.
        statement.bindLong(1, firstValue);
        statement.bindLong(2, secondValue);
        // If executeUpdateDelete throws, setTransactionSuccessful is skipped and endTransaction
        // rolls the delete back.
        this.database.beginTransaction();
        try {
            int rowsAffected = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            // The count of deleted rows, which is 0 when nothing matched.
            return rowsAffected;
        } finally {
            // endTransaction runs before the statement is released, and both run on success and on
            // failure.
            this.database.endTransaction();
            this.deleteQuery.release(statement);
        }
    }

    @Override
    public final AdvancedNetworkThreat findById(long id) {
        // The 1 is the number of bind arguments; the pooled query must go back through release in
        // the finally block.
        RoomSQLiteQuery roomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM AdvancedNetworkThreat where id = ?", 1);
        roomSQLiteQuery.bindLong(1, id);
        this.database.assertNotSuspendingTransaction();
        // false asks DBUtil not to copy the result into memory, and null means no cancellation
        // signal, so this live cursor must be closed here.
        Cursor cursorQuery = DBUtil.query(this.database, roomSQLiteQuery, false, null);
        try {
            // Indices are found by column name, not position, so the column order of SELECT * does
            // not matter; a missing column throws IllegalArgumentException.
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursorQuery, "id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "threat_guid");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "monitor_type");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "network_type");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "classification");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "network_id");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "detected_at");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "closed_at");
            int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "assessment_id");
            int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "client_response");
            int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "policy_version");
            int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "network_name");
            // Stays null when no row has this id, and that null is what the caller receives.
            AdvancedNetworkThreat advancedNetworkThreat = null;
            String networkName = null;
            // Only the first row is read; any later row with the same id is ignored.
            if (cursorQuery.moveToFirst()) {
                String threatGuid = cursorQuery.isNull(columnIndexOrThrow2) ? null : cursorQuery.getString(columnIndexOrThrow2);
                // Unlike client_response, these two enum columns are not guarded: a stored name
                // that matches no constant makes valueOf throw, and the exception leaves the
                // method after the finally block has run.
                NetSecMonitorType netSecMonitorType = NetSecMonitorType.valueOf(cursorQuery.isNull(columnIndexOrThrow3) ? null : cursorQuery.getString(columnIndexOrThrow3));
                NetworkType networkType = NetworkType.valueOf(cursorQuery.isNull(columnIndexOrThrow4) ? null : cursorQuery.getString(columnIndexOrThrow4));
                String classification = cursorQuery.isNull(columnIndexOrThrow5) ? null : cursorQuery.getString(columnIndexOrThrow5);
                int networkId = cursorQuery.getInt(columnIndexOrThrow6);
                long detectedAt = cursorQuery.getLong(columnIndexOrThrow7);
                long closedAt = cursorQuery.getLong(columnIndexOrThrow8);
                // Nullable numeric columns become a boxed Long so that SQL NULL stays distinct
                // from 0; networkId, detectedAt and closedAt are read as primitives with no null
                // check.
                Long assessmentId = cursorQuery.isNull(columnIndexOrThrow9) ? null : Long.valueOf(cursorQuery.getLong(columnIndexOrThrow9));
                String clientResponse = cursorQuery.isNull(columnIndexOrThrow10) ? null : cursorQuery.getString(columnIndexOrThrow10);
                // Unknown response names are read as null
                Response response = null;
                // A NULL column skips valueOf entirely, so after this block a NULL and an
                // unrecognized name both give a null response and can no longer be told apart.
                if (clientResponse != null) {
                    try {
                        response = Response.valueOf(clientResponse);
                    } catch (IllegalArgumentException e) {
                        response = null;
                    }
                }
                Long policyVersion = cursorQuery.isNull(columnIndexOrThrow11) ? null : Long.valueOf(cursorQuery.getLong(columnIndexOrThrow11));
                if (!cursorQuery.isNull(columnIndexOrThrow12)) {
                    networkName = cursorQuery.getString(columnIndexOrThrow12);
                }
                // The constructor's argument order differs from the column order (monitor type,
                // network type, classification and network id come before the guid), so any edit
                // must follow the constructor and not the column list.
                AdvancedNetworkThreat threat = new AdvancedNetworkThreat(netSecMonitorType, networkType, classification, networkId, threatGuid, detectedAt, closedAt, assessmentId, response, policyVersion, networkName);
                // The row id is set after construction because the constructor takes no id.
                threat.mId = cursorQuery.getLong(columnIndexOrThrow);
                advancedNetworkThreat = threat;
            }
            return advancedNetworkThreat;
        } finally {
            // Both cleanup steps run even when a column lookup or valueOf throws.
            cursorQuery.close();
            roomSQLiteQuery.release();
        }
    }

    @Override
    public final ArrayList getOpenThreats() {
        // A closed_at of 0 marks a threat as open: a row with closed_at 0 is listed here, and one
        // with closed_at 5 appears only in getResolvedThreats. The 0 means the query has no
        // placeholders.
        RoomSQLiteQuery roomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM AdvancedNetworkThreat where closed_at = 0", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor cursorQuery = DBUtil.query(this.database, roomSQLiteQuery, false, null);
        try {
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursorQuery, "id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "threat_guid");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "monitor_type");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "network_type");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "classification");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "network_id");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "detected_at");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "closed_at");
            int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "assessment_id");
            int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "client_response");
            int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "policy_version");
            int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "network_name");
            // Sized to the row count; with no matching rows the result is an empty list, never
            // null, unlike findById.
            ArrayList arrayList = new ArrayList(cursorQuery.getCount());
            // The cursor starts before the first row, so moveToNext visits each row exactly once.
            while (cursorQuery.moveToNext()) {
                String threatGuid = cursorQuery.isNull(columnIndexOrThrow2) ? null : cursorQuery.getString(columnIndexOrThrow2);
                NetSecMonitorType netSecMonitorType = NetSecMonitorType.valueOf(cursorQuery.isNull(columnIndexOrThrow3) ? null : cursorQuery.getString(columnIndexOrThrow3));
                NetworkType networkType = NetworkType.valueOf(cursorQuery.isNull(columnIndexOrThrow4) ? null : cursorQuery.getString(columnIndexOrThrow4));
                String classification = cursorQuery.isNull(columnIndexOrThrow5) ? null : cursorQuery.getString(columnIndexOrThrow5);
                int networkId = cursorQuery.getInt(columnIndexOrThrow6);
                long detectedAt = cursorQuery.getLong(columnIndexOrThrow7);
                long closedAt = cursorQuery.getLong(columnIndexOrThrow8);
                Long assessmentId = cursorQuery.isNull(columnIndexOrThrow9) ? null : Long.valueOf(cursorQuery.getLong(columnIndexOrThrow9));
                String clientResponse = cursorQuery.isNull(columnIndexOrThrow10) ? null : cursorQuery.getString(columnIndexOrThrow10);
                // Unknown response names are read as null
                Response response = null;
                if (clientResponse != null) {
                    try {
                        response = Response.valueOf(clientResponse);
                    } catch (IllegalArgumentException e) {
                        response = null;
                    }
                }
                Long policyVersion = cursorQuery.isNull(columnIndexOrThrow11) ? null : Long.valueOf(cursorQuery.getLong(columnIndexOrThrow11));
                // network_name is read inline here, with the same null handling that findById
                // uses.
                AdvancedNetworkThreat advancedNetworkThreat = new AdvancedNetworkThreat(netSecMonitorType, networkType, classification, networkId, threatGuid, detectedAt, closedAt, assessmentId, response, policyVersion, cursorQuery.isNull(columnIndexOrThrow12) ? null : cursorQuery.getString(columnIndexOrThrow12));
                advancedNetworkThreat.mId = cursorQuery.getLong(columnIndexOrThrow);
                arrayList.add(advancedNetworkThreat);
            }
            return arrayList;
        } finally {
            cursorQuery.close();
            roomSQLiteQuery.release();
        }
    }

    @Override
    public final ArrayList getResolvedThreats() {
        // Takes each row whose closed_at is not 0, the opposite filter to getOpenThreats; the row
        // conversion below is the same.
        RoomSQLiteQuery roomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM AdvancedNetworkThreat where closed_at != 0", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor cursorQuery = DBUtil.query(this.database, roomSQLiteQuery, false, null);
        try {
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursorQuery, "id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "threat_guid");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "monitor_type");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "network_type");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "classification");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "network_id");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "detected_at");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "closed_at");
            int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "assessment_id");
            int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "client_response");
            int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "policy_version");
            int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(cursorQuery, "network_name");
            ArrayList arrayList = new ArrayList(cursorQuery.getCount());
            while (cursorQuery.moveToNext()) {
                String threatGuid = cursorQuery.isNull(columnIndexOrThrow2) ? null : cursorQuery.getString(columnIndexOrThrow2);
                NetSecMonitorType netSecMonitorType = NetSecMonitorType.valueOf(cursorQuery.isNull(columnIndexOrThrow3) ? null : cursorQuery.getString(columnIndexOrThrow3));
                NetworkType networkType = NetworkType.valueOf(cursorQuery.isNull(columnIndexOrThrow4) ? null : cursorQuery.getString(columnIndexOrThrow4));
                String classification = cursorQuery.isNull(columnIndexOrThrow5) ? null : cursorQuery.getString(columnIndexOrThrow5);
                int networkId = cursorQuery.getInt(columnIndexOrThrow6);
                long detectedAt = cursorQuery.getLong(columnIndexOrThrow7);
                long closedAt = cursorQuery.getLong(columnIndexOrThrow8);
                Long assessmentId = cursorQuery.isNull(columnIndexOrThrow9) ? null : Long.valueOf(cursorQuery.getLong(columnIndexOrThrow9));
                String clientResponse = cursorQuery.isNull(columnIndexOrThrow10) ? null : cursorQuery.getString(columnIndexOrThrow10);
                // Unknown response names are read as null
                Response response = null;
                if (clientResponse != null) {
                    try {
                        response = Response.valueOf(clientResponse);
                    } catch (IllegalArgumentException e) {
                        response = null;
                    }
                }
                Long policyVersion = cursorQuery.isNull(columnIndexOrThrow11) ? null : Long.valueOf(cursorQuery.getLong(columnIndexOrThrow11));
                AdvancedNetworkThreat advancedNetworkThreat = new AdvancedNetworkThreat(netSecMonitorType, networkType, classification, networkId, threatGuid, detectedAt, closedAt, assessmentId, response, policyVersion, cursorQuery.isNull(columnIndexOrThrow12) ? null : cursorQuery.getString(columnIndexOrThrow12));
                advancedNetworkThreat.mId = cursorQuery.getLong(columnIndexOrThrow);
                arrayList.add(advancedNetworkThreat);
            }
            // A raw ArrayList whose elements are AdvancedNetworkThreat objects, so callers must
            // cast them.
            return arrayList;
        } finally {
            cursorQuery.close();
            roomSQLiteQuery.release();
        }
    }

    @Override
    public final long insert(AdvancedNetworkThreat advancedNetworkThreat) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Returns the new row's id; if the adapter throws, the transaction ends without being
            // marked successful and the insert is rolled back.
            long rowId = this.insertionAdapter.insertAndReturnId(advancedNetworkThreat);
            this.database.setTransactionSuccessful();
            return rowId;
        } finally {
            this.database.endTransaction();
        }
    }
}
