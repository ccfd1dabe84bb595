package com.peltara.netsecmonitorscore.internal.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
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
 * Room's implementation of NetworkSecurityMonitorsDatabase, written by hand in the form Room
 * generates (Room finds it by the "_Impl" suffix).
 */
public final class NetworkSecurityMonitorsDatabase_Impl extends NetworkSecurityMonitorsDatabase {
    public volatile AdvancedNetworkThreatDao advancedNetworkThreatDao;

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        RoomOpenHelper helper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
            @Override
            public final void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `AdvancedNetworkThreat` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `threat_guid` TEXT, `monitor_type` TEXT NOT NULL, `network_type` TEXT NOT NULL, `classification` TEXT, `network_id` INTEGER NOT NULL, `detected_at` INTEGER NOT NULL, `closed_at` INTEGER NOT NULL, `assessment_id` INTEGER, `client_response` TEXT, `policy_version` INTEGER, `network_name` TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c3d0f8a2b5e14e6f9a7b1d2c4e5f6a70')");
            }

            @Override
            public final void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `AdvancedNetworkThreat`");
                List<? extends Callback> list = mCallbacks;
                if (list != null) {
                    for (Callback callback : list) {
                        callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public final void onCreate(SupportSQLiteDatabase db) {
                List<? extends Callback> list = mCallbacks;
                if (list != null) {
                    for (Callback callback : list) {
                        callback.onCreate(db);
                    }
                }
            }

            @Override
            public final void onOpen(SupportSQLiteDatabase db) {
                mDatabase = db;
                internalInitInvalidationTracker(db);
                List<? extends Callback> list = mCallbacks;
                if (list != null) {
                    for (Callback callback : list) {
                        callback.onOpen(db);
                    }
                }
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
                // Mirrors the CREATE TABLE above; version 1 databases gain network_name through
                // MIGRATION.
                HashMap<String, TableInfo.Column> columns = new HashMap<>(12);
                columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                columns.put("threat_guid", new TableInfo.Column("threat_guid", "TEXT", false, 0, null, 1));
                columns.put("monitor_type", new TableInfo.Column("monitor_type", "TEXT", true, 0, null, 1));
                columns.put("network_type", new TableInfo.Column("network_type", "TEXT", true, 0, null, 1));
                columns.put("classification", new TableInfo.Column("classification", "TEXT", false, 0, null, 1));
                columns.put("network_id", new TableInfo.Column("network_id", "INTEGER", true, 0, null, 1));
                columns.put("detected_at", new TableInfo.Column("detected_at", "INTEGER", true, 0, null, 1));
                columns.put("closed_at", new TableInfo.Column("closed_at", "INTEGER", true, 0, null, 1));
                columns.put("assessment_id", new TableInfo.Column("assessment_id", "INTEGER", false, 0, null, 1));
                columns.put("client_response", new TableInfo.Column("client_response", "TEXT", false, 0, null, 1));
                columns.put("policy_version", new TableInfo.Column("policy_version", "INTEGER", false, 0, null, 1));
                columns.put("network_name", new TableInfo.Column("network_name", "TEXT", false, 0, null, 1));
                TableInfo tableInfo = new TableInfo("AdvancedNetworkThreat", columns, new HashSet<>(0), new HashSet<>(0));
                TableInfo read = TableInfo.read(db, "AdvancedNetworkThreat");
                if (!tableInfo.equals(read)) {
                    return new RoomOpenHelper.ValidationResult(false, "AdvancedNetworkThreat(com.peltara.netsecmonitorscore.AdvancedNetworkThreat).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "c3d0f8a2b5e14e6f9a7b1d2c4e5f6a70", "5b8e2f71c9d04a3e8f6a1b2c3d4e5f60");
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
        builder.name(config.name);
        builder.callback(helper);
        return config.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "AdvancedNetworkThreat");
    }

    @Override
    public final void clearAllTables() {
        assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            writableDatabase.execSQL("DELETE FROM `AdvancedNetworkThreat`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> hashMap = new HashMap<>();
        hashMap.put(AdvancedNetworkThreatDao.class, Collections.emptyList());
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
    public final AdvancedNetworkThreatDao advancedNetworkThreatDao() {
        if (this.advancedNetworkThreatDao != null) {
            return this.advancedNetworkThreatDao;
        }
        synchronized (this) {
            if (this.advancedNetworkThreatDao == null) {
                this.advancedNetworkThreatDao = new AdvancedNetworkThreatDaoImpl(this);
            }
            return this.advancedNetworkThreatDao;
        }
    }
}
