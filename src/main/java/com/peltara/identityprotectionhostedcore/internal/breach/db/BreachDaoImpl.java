package com.peltara.identityprotectionhostedcore.internal.breach.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for BreachGuidDetails rows, written by hand like the generated ones. Each write runs in
 * its own transaction.
 */
public final class BreachDaoImpl implements BreachDao {
    public final RoomDatabase database;
    public final BreachGuidDetailsInsertionAdapter insertionAdapter;
    public final EntityInsertionAdapter<BreachGuidDetails> upsertionAdapter;
    public final BreachGuidDetailsUpdateAdapter updateAdapter;
    public final DeleteAllBreachesStatement deleteAllStatement;
    public final DeleteViewedBreachesStatement deleteViewedStatement;
    public final UpdateBreachVersionStatement updateVersionStatement;
    public final UpdateBreachVersionAndViewedStatement updateVersionAndViewedStatement;

    public BreachDaoImpl(BreachDatabase breachDatabase) {
        this.database = breachDatabase;
        this.insertionAdapter = new BreachGuidDetailsInsertionAdapter(breachDatabase);
        // Same columns as the insertion adapter, but an existing guid is replaced.
        this.upsertionAdapter = new EntityInsertionAdapter<BreachGuidDetails>(breachDatabase) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `BreachGuidDetails` (`breach_guid`,`is_viewed`,`breach_version`,`breach_detail_timestamp`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, BreachGuidDetails value) {
                insertionAdapter.bind(statement, value);
            }
        };
        this.updateAdapter = new BreachGuidDetailsUpdateAdapter(breachDatabase);
        this.deleteAllStatement = new DeleteAllBreachesStatement(breachDatabase);
        this.deleteViewedStatement = new DeleteViewedBreachesStatement(breachDatabase);
        this.updateVersionStatement = new UpdateBreachVersionStatement(breachDatabase);
        this.updateVersionAndViewedStatement = new UpdateBreachVersionAndViewedStatement(breachDatabase);
    }

    @Override
    public final void insertAll(List<BreachGuidDetails> breachGuidDetails) {
        insert(insertionAdapter, breachGuidDetails);
    }

    @Override
    public final void upsertAll(List<BreachGuidDetails> breachGuidDetails) {
        insert(upsertionAdapter, breachGuidDetails);
    }

    private void insert(EntityInsertionAdapter<BreachGuidDetails> adapter, List<BreachGuidDetails> rows) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            adapter.insert(rows);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public final BreachGuidDetails findByGuid(String guid) {
        ArrayList<BreachGuidDetails> rows = query("SELECT * FROM BreachGuidDetails WHERE breach_guid = ?", guid);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public final ArrayList<BreachGuidDetails> getAll() {
        return query("SELECT * FROM BreachGuidDetails", null);
    }

    private ArrayList<BreachGuidDetails> query(String sql, String guid) {
        RoomSQLiteQuery roomSQLiteQuery = RoomSQLiteQuery.acquire(sql, guid == null ? 0 : 1);
        if (guid != null) {
            roomSQLiteQuery.bindString(1, guid);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, roomSQLiteQuery, false, null);
        try {
            int guidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "breach_guid");
            int viewedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_viewed");
            int versionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "breach_version");
            int timestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "breach_detail_timestamp");
            ArrayList<BreachGuidDetails> rows = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                rows.add(new BreachGuidDetails(cursor.getString(guidIndex), cursor.getInt(viewedIndex) != 0,
                        cursor.getLong(versionIndex), cursor.getString(timestampIndex)));
            }
            return rows;
        } finally {
            cursor.close();
            roomSQLiteQuery.release();
        }
    }

    /**
     * The guids of the breaches not viewed yet.
     */
    @Override
    public final ArrayList<String> getAllIds() {
        RoomSQLiteQuery roomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT breach_guid FROM BreachGuidDetails WHERE is_viewed = 0", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, roomSQLiteQuery, false, null);
        try {
            ArrayList<String> ids = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
            return ids;
        } finally {
            cursor.close();
            roomSQLiteQuery.release();
        }
    }

    @Override
    public final void deleteAll() {
        execute(deleteAllStatement, null, 0, null);
    }

    @Override
    public final void deleteViewed() {
        execute(deleteViewedStatement, null, 0, null);
    }

    /**
     * Null when the guid is not stored.
     */
    @Override
    public final Boolean isViewed(String guid) {
        RoomSQLiteQuery roomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT is_viewed FROM BreachGuidDetails WHERE breach_guid = ?", 1);
        roomSQLiteQuery.bindString(1, guid);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, roomSQLiteQuery, false, null);
        try {
            return cursor.moveToFirst() ? Boolean.valueOf(cursor.getInt(0) != 0) : null;
        } finally {
            cursor.close();
            roomSQLiteQuery.release();
        }
    }

    @Override
    public final void setVersion(String guid, long version) {
        execute(updateVersionStatement, version, 0, guid);
    }

    /**
     * Stores the version and marks the breach viewed.
     */
    @Override
    public final int updateVersionCount(String guid, long version) {
        return execute(updateVersionAndViewedStatement, version, 1L, guid);
    }

    @Override
    public final int deleteBreachList(List<BreachGuidDetailUpdate> breachGuidDetails) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            int rowsAffected = updateAdapter.handleMultiple(breachGuidDetails);
            this.database.setTransactionSuccessful();
            return rowsAffected;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Binds the version (when given), then the viewed flag (when the statement has one), then the
     * guid (when given), and runs the statement.
     */
    private int execute(SharedSQLiteStatement sharedStatement, Long version, long viewed, String guid) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = sharedStatement.acquire();
        int index = 1;
        if (version != null) {
            statement.bindLong(index++, version);
        }
        if (sharedStatement == updateVersionAndViewedStatement) {
            statement.bindLong(index++, viewed);
        }
        if (guid != null) {
            statement.bindString(index, guid);
        }
        this.database.beginTransaction();
        try {
            int rowsAffected = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return rowsAffected;
        } finally {
            this.database.endTransaction();
            sharedStatement.release(statement);
        }
    }
}
