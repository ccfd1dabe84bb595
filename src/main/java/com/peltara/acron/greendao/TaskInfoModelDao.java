package com.peltara.acron.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "tasks". Written by hand in the form greenDAO 1.3 generates.
 */
public class TaskInfoModelDao extends AbstractDao<TaskInfoModel, Long> {
    public static final String TABLENAME = "tasks";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Tag = new Property(1, String.class, "tag", false, "TAG");
        public final static Property FactoryClass = new Property(2, String.class, "factoryClass", false, "FACTORY_CLASS");
        public final static Property TaskInfo = new Property(3, String.class, "taskInfo", false, "TASK_INFO");
    }

    public TaskInfoModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "'tasks' ("
                + "'_id' INTEGER PRIMARY KEY ,'TAG' TEXT,'FACTORY_CLASS' TEXT,'TASK_INFO' TEXT);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'tasks'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TaskInfoModel entity) {
        stmt.clearBindings();
        if (entity.getId() != null) stmt.bindLong(1, entity.getId());
        if (entity.getTag() != null) stmt.bindString(2, entity.getTag());
        if (entity.getFactoryClass() != null) stmt.bindString(3, entity.getFactoryClass());
        if (entity.getTaskInfo() != null) stmt.bindString(4, entity.getTaskInfo());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected TaskInfoModel readEntity(Cursor cursor, int offset) {
        TaskInfoModel entity = new TaskInfoModel();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, TaskInfoModel entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setTag(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFactoryClass(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTaskInfo(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(TaskInfoModel entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(TaskInfoModel entity) {
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
