package com.peltara.netsecmonitorscore.internal.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.peltara.netsecmonitorscore.AdvancedNetworkThreat;

@Database(entities = {AdvancedNetworkThreat.class}, version = 2)
public abstract class NetworkSecurityMonitorsDatabase extends RoomDatabase {
    /**
     * Version 2 added network_name; rows from version 1 read it as null.
     */
    public static final Migration MIGRATION = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE AdvancedNetworkThreat ADD COLUMN network_name TEXT");
        }
    };

    public abstract AdvancedNetworkThreatDao advancedNetworkThreatDao();
}
