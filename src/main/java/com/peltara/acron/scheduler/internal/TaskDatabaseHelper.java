/*
 * Opens the scheduler's SQLite database "acron.db" through a greenDAO open helper that is kept as
 * one shared instance per process, and lazily builds a single DaoSession from which the task-info
 * and task-status DAOs are handed out. Session creation, DAO access and clearing are synchronized
 * on the helper, so all callers share that one session. Upgrades walk each version step from old+1
 * up to new: step 2 recreates both tables, and steps 3 to 9 delete task rows whose stored factory
 * class cannot be loaded or is not a TaskExecutorFactory. A downgrade drops all tables and
 * recreates the schema.
 */
package com.peltara.acron.scheduler.internal;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.peltara.acron.greendao.DaoMaster;
import com.peltara.acron.greendao.DaoSession;
import com.peltara.acron.greendao.TaskInfoModelDao;
import com.peltara.acron.greendao.TaskStatusModelDao;
import com.peltara.acron.scheduler.TaskExecutorFactory;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import de.greenrobot.dao.DaoException;

import java.util.ArrayList;

public final class TaskDatabaseHelper extends DaoMaster.OpenHelper {
    /**
     * Monitor for the lazy creation of instance; getInstance reads and writes the field only while
     * holding it.
     */
    public static final Object instanceLock = new Object();
    public static TaskDatabaseHelper instance;
    public DaoSession daoSession;
    public final Logger log = LoggerFactory.getLogger(TaskDatabaseHelper.class);

    public final DatabaseMigrator migrator = new DatabaseMigrator();

    public TaskDatabaseHelper(Context context) {
        super(context, "acron.db", null);
    }

    /**
     * The first caller builds the helper from the context supplied by the AndroidComponent; later
     * callers get that same object.
     */
    public static TaskDatabaseHelper getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new TaskDatabaseHelper(Components.from(AndroidComponent.class).context());
            }

            return instance;
        }
    }

    /**
     * Statuses are deleted before infos; a DaoException is only logged, so a failure in the second
     * delete leaves status rows gone while info rows remain.
     */
    public final synchronized void clearAllData() {
        try {
            getTaskStatusModelDao().deleteAll();
            getTaskInfoModelDao().deleteAll();
        } catch (de.greenrobot.dao.DaoException e) {
            log.error("cannot clear all data", e);
        }
    }

    /**
     * The first call opens the writable database and creates the session. A NullPointerException
     * or SQLException is rethrown as DaoException and daoSession stays null, so the next call
     * tries to open the database again.
     */
    public final synchronized DaoSession getSession() {
        if (daoSession == null) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                DaoMaster master = new DaoMaster(db);
                daoSession = master.newSession();
            } catch (NullPointerException | SQLException e) {
                throw new DaoException("Cannot open SQLite db.", e);
            }
        }

        return daoSession;
    }

    public final synchronized TaskStatusModelDao getTaskStatusModelDao() {
        return getSession().getTaskStatusModelDao();
    }

    public final synchronized TaskInfoModelDao getTaskInfoModelDao() {
        return getSession().getTaskInfoModelDao();
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        log.debug("creating tables for TaskScheduler internal db");
        super.onCreate(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log.debug("Upgrade acron database from version {} to version {}", oldVersion, newVersion);

        // Run migrate from old version to new one
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            switch (version) {
                case 2: {
                    // Recreate the schema from scratch.
                    DaoMaster.dropAllTables(db, true);
                    TaskInfoModelDao.createTable(db, false);
                    TaskStatusModelDao.createTable(db, false);
                    break;
                }
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9: {
                    // Remove tasks whose executor factory is missing or invalid.
                    ArrayList<String> invalidTaskIds = new ArrayList<>();
                    // Reads every row of the tasks table; a null cursor skips the scan and deletes
                    // nothing.
                    Cursor cursor = db.query("tasks", null, null, null, null, null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            int idColumn = cursor.getColumnIndex(TaskInfoModelDao.Properties.Id.columnName);
                            String factoryClassName = cursor.getString(cursor.getColumnIndex(TaskInfoModelDao.Properties.FactoryClass.columnName));
                            try {
                                // A row is marked invalid when its factory class name loads to a
                                // class that does not implement TaskExecutorFactory, or, through
                                // the catch below, when it does not load at all.
                                if (!TaskExecutorFactory.class.isAssignableFrom(Class.forName(factoryClassName))) {
                                    invalidTaskIds.add(cursor.getString(idColumn));
                                }
                            } catch (ClassNotFoundException e) {
                                invalidTaskIds.add(cursor.getString(idColumn));
                            }
                        }
                        // Ids are collected first and deleted only after the cursor is closed, so
                        // no rows are removed while the cursor is still reading.
                        cursor.close();
                    }
                    for (String taskId : invalidTaskIds) {
                        // Each invalid id is bound as a selection argument and deleted one row at
                        // a time.
                        db.delete("tasks", TaskInfoModelDao.Properties.Id.columnName + "=?", new String[]{taskId});
                    }
                    break;
                }
                // Any step outside 2 to 9, such as 10, only logs a warning and leaves the schema
                // as it is.
                default:
                    migrator.log.warn("unknown migrate version: {} doing nothing", version);
                    break;
            }
        }
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log.debug("Downgrading acron database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // Drop all tables and recreate the schema.
        DaoMaster.dropAllTables(db, true);
        onCreate(db);
    }

}
