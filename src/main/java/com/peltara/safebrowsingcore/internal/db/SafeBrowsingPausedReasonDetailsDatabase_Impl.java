package com.peltara.safebrowsingcore.internal.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's implementation of SafeBrowsingPausedReasonDetailsDatabase, written by hand in the form
 * Room generates (Room finds it by the "_Impl" suffix).
 */
public final class SafeBrowsingPausedReasonDetailsDatabase_Impl extends SafeBrowsingPausedReasonDetailsDatabase {
    private volatile SafeBrowsingPausedReasonDetailsDao dao;

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        RoomOpenHelper helper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
            @Override
            public final void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `SafeBrowsingPausedReasonDetails` (`sb_paused_reason_type` TEXT NOT NULL, `count` INTEGER NOT NULL, `pause_durations_seconds` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`sb_paused_reason_type`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1b2605a3d9eee0fbdd5dfc05d56e8c8d')");
            }

            @Override
            public final void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `SafeBrowsingPausedReasonDetails`");
            }

            @Override
            public final void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public final void onOpen(SupportSQLiteDatabase db) {
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public final void onPreMigrate(SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public final void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "1b2605a3d9eee0fbdd5dfc05d56e8c8d", "1b2605a3d9eee0fbdd5dfc05d56e8c8d");
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
        builder.name(config.name);
        builder.callback(helper);
        return config.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "SafeBrowsingPausedReasonDetails");
    }

    @Override
    public final void clearAllTables() {
        assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            writableDatabase.execSQL("DELETE FROM `SafeBrowsingPausedReasonDetails`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> hashMap = new HashMap<>();
        hashMap.put(SafeBrowsingPausedReasonDetailsDao.class, Collections.emptyList());
        return hashMap;
    }

    @Override
    public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    public final List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> specsMap) {
        return Collections.emptyList();
    }

    @Override
    public final SafeBrowsingPausedReasonDetailsDao safeBrowsingPausedReasonDetailsDao() {
        synchronized (this) {
            if (dao == null) {
                dao = new SafeBrowsingPausedReasonDetailsDaoImpl(this);
            }
            return dao;
        }
    }
}
