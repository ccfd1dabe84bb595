package com.peltara.acron.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "task_status". Written by hand in the form greenDAO 1.3 generates.
 */
public class TaskStatusModelDao extends AbstractDao<TaskStatusModel, Long> {
    public static final String TABLENAME = "task_status";

    public static class Properties {
        public final static Property TaskId = new Property(0, Long.class, "taskId", true, "TASK_ID");
        public final static Property IsExecuting = new Property(1, boolean.class, "isExecuting", false, "IS_EXECUTING");
        public final static Property FailureCount = new Property(2, int.class, "failureCount", false, "FAILURE_COUNT");
        public final static Property LastExecutedAt = new Property(3, Date.class, "lastExecutedAt", false, "LAST_EXECUTED_AT");
    }

    public TaskStatusModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'task_status' ("
                + "'TASK_ID' INTEGER PRIMARY KEY ,'IS_EXECUTING' INTEGER NOT NULL ,"
                + "'FAILURE_COUNT' INTEGER NOT NULL ,'LAST_EXECUTED_AT' INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'task_status'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TaskStatusModel entity) {
        stmt.clearBindings();
        if (entity.getTaskId() != null) stmt.bindLong(1, entity.getTaskId());
        stmt.bindLong(2, entity.getIsExecuting() ? 1L : 0L);
        stmt.bindLong(3, entity.getFailureCount());
        if (entity.getLastExecutedAt() != null) stmt.bindLong(4, entity.getLastExecutedAt().getTime());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected TaskStatusModel readEntity(Cursor cursor, int offset) {
        TaskStatusModel entity = new TaskStatusModel();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, TaskStatusModel entity, int offset) {
        entity.setTaskId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setIsExecuting(cursor.getShort(offset + 1) != 0);
        entity.setFailureCount(cursor.getInt(offset + 2));
        entity.setLastExecutedAt(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
    }

    @Override
    protected Long updateKeyAfterInsert(TaskStatusModel entity, long rowId) {
        entity.setTaskId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(TaskStatusModel entity) {
        return entity == null ? null : entity.getTaskId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
