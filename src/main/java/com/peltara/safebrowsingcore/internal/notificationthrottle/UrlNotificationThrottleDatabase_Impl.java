package com.peltara.safebrowsingcore.internal.notificationthrottle;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.peltara.safebrowsingcore.internal.urldetectioneventguid.UrlDetectionEventDao;
import com.peltara.safebrowsingcore.internal.urldetectioneventguid.UrlDetectionEventDaoImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's implementation of UrlNotificationThrottleDatabase, written by hand in the form Room
 * generates (Room finds it by the "_Impl" suffix).
 */
public final class UrlNotificationThrottleDatabase_Impl extends UrlNotificationThrottleDatabase {
    private volatile NotificationThrottle notificationThrottle;
    private volatile UrlDetectionEventDao urlDetectionEventDao;

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        RoomOpenHelper helper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
            @Override
            public final void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `UrlNotificationThrottleData` (`url` TEXT NOT NULL, `notification_shown_time` INTEGER NOT NULL, `url_reporting_reason` TEXT NOT NULL, `url_device_response` TEXT NOT NULL, PRIMARY KEY(`url`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `UrlDetectionEvent` (`url` TEXT NOT NULL, `event_guid_generation_time` INTEGER NOT NULL, `event_guid` TEXT NOT NULL, `detection_count` INTEGER NOT NULL DEFAULT 1, `event_guid_expiry_time` INTEGER NOT NULL DEFAULT 0, `categorized_url` TEXT, PRIMARY KEY(`url`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9e1c7a4b2d5f4e8ab3c6d9e2f5a8b1c4')");
            }

            @Override
            public final void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `UrlNotificationThrottleData`");
                db.execSQL("DROP TABLE IF EXISTS `UrlDetectionEvent`");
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
        }, "9e1c7a4b2d5f4e8ab3c6d9e2f5a8b1c4", "0f3a6c9e2b5d8f1a4c7e0b3d6f9a2c5e");
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
        builder.name(config.name);
        builder.callback(helper);
        return config.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "UrlNotificationThrottleData",
                "UrlDetectionEvent");
    }

    @Override
    public final void clearAllTables() {
        assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            writableDatabase.execSQL("DELETE FROM `UrlNotificationThrottleData`");
            writableDatabase.execSQL("DELETE FROM `UrlDetectionEvent`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> hashMap = new HashMap<>();
        hashMap.put(NotificationThrottle.class, Collections.emptyList());
        hashMap.put(UrlDetectionEventDao.class, Collections.emptyList());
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
    public final NotificationThrottle urlNotificationThrottleDao() {
        synchronized (this) {
            if (notificationThrottle == null) {
                notificationThrottle = new UrlNotificationThrottleDao(this);
            }
            return notificationThrottle;
        }
    }

    @Override
    public final UrlDetectionEventDao urlDetectionEventDao() {
        synchronized (this) {
            if (urlDetectionEventDao == null) {
                urlDetectionEventDao = new UrlDetectionEventDaoImpl(this);
            }
            return urlDetectionEventDao;
        }
    }
}
