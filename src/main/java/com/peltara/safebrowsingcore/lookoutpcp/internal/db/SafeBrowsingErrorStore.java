/*
 * Provides a lazily created shared instance that opens the SQLite database
 * SafeBrowsingErrorStore.db at schema version 2 through a nested SQLiteOpenHelper, and hands the
 * writable database to a SafeBrowsingErrorTable. getInstance checks the instance, then checks it
 * again under the class lock before constructing, so concurrent first calls build one store. The
 * helper creates the error table on a fresh database and adds the encrypted DNS URL column when
 * upgrading from version 1.
 */
package com.peltara.safebrowsingcore.lookoutpcp.internal.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import net.jcip.annotations.GuardedBy;

public final class SafeBrowsingErrorStore {
    public final static Logger logger = LoggerFactory.getLogger(SafeBrowsingErrorTable.class);
    public final Object lock = new Object();
    @GuardedBy("SafeBrowsingErrorStore.class")
    public static SafeBrowsingErrorStore instance = null;

    public final DatabaseHelper dbHelper;

    @GuardedBy("mInternalLock")
    public final SafeBrowsingErrorTable errorTable;

    public static SafeBrowsingErrorStore getInstance() {
        if (instance == null) {
            synchronized(SafeBrowsingErrorStore.class) {
                if (instance == null) {
                    instance = new SafeBrowsingErrorStore(Components.from(AndroidComponent.class).context());
                }
            }
        }
        return instance;
    }


    public SafeBrowsingErrorStore(Context context) {
        this.dbHelper = new SafeBrowsingErrorStore.DatabaseHelper(context);
        // Opening the writable database here runs onCreate or onUpgrade on first use, so
        // construction can do disk work on the calling thread.
        this.errorTable = new SafeBrowsingErrorTable(this.getDatabase());
    }

    public SQLiteDatabase getDatabase() {
        return this.dbHelper.getWritableDatabase();
    }

    public final class DatabaseHelper extends SQLiteOpenHelper {
        public void onCreate(SQLiteDatabase db) {
            try {
                // Column names must stay in step with the constants in SafeBrowsingErrorTable. A
                // failure here is logged rather than thrown, so opening continues without the
                // table.
                db.execSQL("CREATE TABLE " + "safe_browsing_error" + " (type INTEGER NOT NULL , detail TEXT, hostname TEXT, ip TEXT, count INTEGER, encrypted_dns_url TEXT);");
            } catch (SQLException e) {
                SafeBrowsingErrorStore.logger.error("{} Couldn't create Table", "[SafeBrowsingErrorDetectionTable]", e);
            }

        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE " + "safe_browsing_error" + " ADD COLUMN encrypted_dns_url TEXT;");
            }

        }

        public DatabaseHelper(Context context) {
            // Raising this version is what triggers onUpgrade on existing databases, so each
            // schema change needs a new branch there.
            super(context, "SafeBrowsingErrorStore.db", null, 2);
        }
    }
}
