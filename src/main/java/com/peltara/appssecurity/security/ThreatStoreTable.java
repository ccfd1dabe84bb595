package com.peltara.appssecurity.security;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * The legacy threat store's table "threatstore" in threatstore.db: uri, ignored flag and the
 * comma-separated assessment ids of each threat.
 */
public class ThreatStoreTable {
    public static final Logger logger = LoggerFactory.getLogger(ThreatStoreTable.class);
    public static final String[] columns = {"uri", "ignored", "assessment_ids"};

    public final SQLiteOpenHelper helper;

    public ThreatStoreTable(Context context) {
        helper = new SQLiteOpenHelper(context, "threatstore.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS threatstore (uri TEXT PRIMARY KEY, ignored INTEGER DEFAULT 0, assessment_ids TEXT);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static ThreatStoreEntry readEntry(Cursor cursor) {
        String ids = cursor.getString(cursor.getColumnIndexOrThrow("assessment_ids"));
        String[] parts = ids == null || ids.isEmpty() ? new String[0] : ids.split(",");
        long[] assessmentIds = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            assessmentIds[i] = Long.parseLong(parts[i].trim());
        }
        return new ThreatStoreEntry(cursor.getString(cursor.getColumnIndexOrThrow("uri")),
                cursor.getInt(cursor.getColumnIndexOrThrow("ignored")) != 0, assessmentIds);
    }
}
