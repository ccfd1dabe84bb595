package com.peltara.safebrowsingcore.internal.doh.rtt.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's implementation of RTTDatabase, written by hand in the form Room generates (Room finds it
 * by the "_Impl" suffix).
 */
public final class RTTDatabase_Impl extends RTTDatabase {
    private volatile RTTDao rttDao;

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        RoomOpenHelper helper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
            @Override
            public final void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `RTTData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `probe_start_date_time` TEXT NOT NULL, `probe_end_date_time` TEXT NOT NULL, `network_type` INTEGER, `network_name` TEXT, `dns_resolver_region` TEXT NOT NULL, `country` TEXT, `client_ip_description` TEXT NOT NULL, `probe_data_list` TEXT NOT NULL, `connected_to_vpn` INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5b2e8d1f4a7c0e3b6d9f2a5c8e1b4d7f')");
            }

            @Override
            public final void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `RTTData`");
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
        }, "5b2e8d1f4a7c0e3b6d9f2a5c8e1b4d7f", "c3f6a9d2e5b8c1f4a7d0e3b6c9f2a5d8");
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
        builder.name(config.name);
        builder.callback(helper);
        return config.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "RTTData");
    }

    @Override
    public final void clearAllTables() {
        assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            writableDatabase.execSQL("DELETE FROM `RTTData`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> hashMap = new HashMap<>();
        hashMap.put(RTTDao.class, Collections.emptyList());
        return hashMap;
    }

    @Override
    public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    public final List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> specsMap) {
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public final RTTDao rttDao() {
        synchronized (this) {
            if (rttDao == null) {
                rttDao = new RTTDaoImpl(this);
            }
            return rttDao;
        }
    }
}
