/*
 * Room database implementation for a single BreachGuidDetails table at schema version 3.
 * createOpenHelper supplies the delegate Room calls to create, drop, open and validate that table,
 * and wraps it in the configured SQLite open helper. The invalidation tracker watches the same
 * table. clearAllTables empties it off the main thread, and breachGuidDetailsDao lazily builds one
 * shared DAO.
 */
package com.peltara.identityprotectionhostedcore.internal.breach.db;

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

public final class BreachDatabase_Impl extends BreachDatabase {
    /**
     * Lazily created by breachGuidDetailsDao; volatile so that threads reading it without the lock
     * see a fully built DAO.
     */
    public volatile BreachDaoImpl breachDao;

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The 3 is the schema version Room compares with the stored one to decide on migration;
        // the two strings passed after the delegate are the identity hash, which must equal the
        // one written to room_master_table, and the legacy hash.
        RoomOpenHelper helper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
            @Override
            public final void createAllTables(SupportSQLiteDatabase db) {
                // Column order, types, NOT NULL flags and defaults here must match
                // onValidateSchema exactly, or opening fails validation.
                db.execSQL("CREATE TABLE IF NOT EXISTS `BreachGuidDetails` (`breach_guid` TEXT NOT NULL, `is_viewed` INTEGER NOT NULL, `breach_version` INTEGER NOT NULL DEFAULT 0, `breach_detail_timestamp` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`breach_guid`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the identity hash under the fixed row id 42, where Room checks it on open
                // to catch a schema changed without a version bump.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0781e1143677ad8fb8917025acd519e6')");
            }

            @Override
            public final void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `BreachGuidDetails`");
                // After the drop, each registered callback is told of the destructive migration.
                List<? extends Callback> list = mCallbacks;
                if (list != null) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        List list2 = mCallbacks;
                        ((Callback) list2.get(i)).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public final void onCreate(SupportSQLiteDatabase db) {
                List<? extends Callback> list = mCallbacks;
                if (list != null) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        List list2 = mCallbacks;
                        ((Callback) list2.get(i)).onCreate(db);
                    }
                }
            }

            @Override
            public final void onOpen(SupportSQLiteDatabase db) {
                // The database reference and invalidation tracker are set before user callbacks
                // run, so those callbacks can already query.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                List<? extends Callback> list = mCallbacks;
                if (list != null) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        List list2 = mCallbacks;
                        ((Callback) list2.get(i)).onOpen(db);
                    }
                }
            }

            @Override
            public final void onPreMigrate(SupportSQLiteDatabase db) {
                // Removes any full-text-search sync triggers before migrations run.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public final void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Builds the expected schema, giving each column its name, type, NOT NULL flag,
                // primary-key position (1 only for breach_guid) and default, with no foreign keys
                // or indices. It then compares the result with what TableInfo.read finds on disk.
                HashMap hashMap = new HashMap(4);
                hashMap.put("breach_guid", new TableInfo.Column("breach_guid", "TEXT", true, 1, null, 1));
                hashMap.put("is_viewed", new TableInfo.Column("is_viewed", "INTEGER", true, 0, null, 1));
                hashMap.put("breach_version", new TableInfo.Column("breach_version", "INTEGER", true, 0, "0", 1));
                hashMap.put("breach_detail_timestamp", new TableInfo.Column("breach_detail_timestamp", "TEXT", true, 0, "''", 1));
                TableInfo tableInfo = new TableInfo("BreachGuidDetails", hashMap, new HashSet(0), new HashSet(0));
                TableInfo read = TableInfo.read(db, "BreachGuidDetails");
                if (!tableInfo.equals(read)) {
                    // On a mismatch, Room fails the open with this message listing the expected
                    // and found schemas.
                    return new RoomOpenHelper.ValidationResult(false, "BreachGuidDetails(com.peltara.identityprotectionhostedcore.internal.breach.db.BreachGuidDetails).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "0781e1143677ad8fb8917025acd519e6", "8376084a164f0ee1d0483171d357c09b");
        // Passes the configured name and the delegate-backed helper to the open-helper factory the
        // configuration carries.
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
        builder.name(config.name);
        builder.callback(helper);
        return config.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        // Tracks only BreachGuidDetails, with no shadow tables or view dependencies.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "BreachGuidDetails");
    }

    @Override
    public final void clearAllTables() {
        // Fails on the main thread, because the delete, checkpoint and vacuum below block.
        assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            writableDatabase.execSQL("DELETE FROM `BreachGuidDetails`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when this clear runs within
            // an outer one.
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        hashMap.put(BreachDao.class, Collections.emptyList());
        return hashMap;
    }

    /**
     * No auto-migration specs or auto-migrations are declared, so version changes depend on what
     * the database configuration supplies.
     */
    @Override
    public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    public final List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> specsMap) {
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public final BreachDao breachGuidDetailsDao() {
        BreachDao breachDao;
        // The unlocked read serves later calls, and the recheck under the lock ensures concurrent
        // first callers create only one BreachDaoImpl.
        if (this.breachDao != null) {
            return this.breachDao;
        }
        synchronized (this) {
            if (this.breachDao == null) {
                this.breachDao = new BreachDaoImpl(this);
            }
            breachDao = this.breachDao;
        }
        return breachDao;
    }
}
