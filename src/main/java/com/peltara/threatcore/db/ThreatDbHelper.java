package com.peltara.threatcore.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The threat store's database. blacklisted_threats and synced_threats are read by
 * BlacklistedThreatDao and SyncedThreatDao; threats holds the OS, configuration and network
 * threats, told apart by category (an IThreatData.DBThreatCategory name). Times in threats are
 * milliseconds; a null closed_at means the threat is open.
 */
public final class ThreatDbHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "threat_store.db";

    public ThreatDbHelper(Context context) {
        super(context, DATABASE_NAME, null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE blacklisted_threats (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "package_name TEXT, app_name TEXT, package_path TEXT, detected_at TEXT, guid TEXT, "
                + "threat_id INTEGER, state INTEGER, response INTEGER, description TEXT, details TEXT, "
                + "action_type INTEGER, user_ignored INTEGER NOT NULL DEFAULT 0, severity TEXT, "
                + "app_version TEXT, app_signer TEXT, closed_at TEXT)");
        db.execSQL("CREATE TABLE synced_threats (_id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT NOT NULL, "
                + "sync_type TEXT NOT NULL, UNIQUE (guid, sync_type))");
        db.execSQL("CREATE TABLE threats (_id INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT NOT NULL, "
                + "local_guid TEXT NOT NULL UNIQUE, guid TEXT, name TEXT, classification TEXT, details TEXT, "
                + "detected_at INTEGER, closed_at INTEGER, user_ignored INTEGER NOT NULL DEFAULT 0, "
                + "action_type INTEGER, detection_scope INTEGER, severity TEXT, assessment_id INTEGER, "
                + "client_response TEXT, policy_version INTEGER)");
    }

    /**
     * Threat messages now come with the device config (CustomThreatMessageDeviceConfig); an
     * upgrade drops the table that held them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        new ThreatMessageTable(db).dropTable();
    }
}
