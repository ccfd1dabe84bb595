/*
 * Hands out a single process-wide Room database, built on the first request with the registered
 * migration and named after the database class's full name, and reused on every later call from
 * any provider.
 */
package com.peltara.netsecmonitorscore.internal.db;

import android.content.Context;

import androidx.room.Room;

public final class NetworkSecurityMonitorsDatabaseProvider {
    public final Context context;
    public static NetworkSecurityMonitorsDatabase instance;

    public NetworkSecurityMonitorsDatabaseProvider(Context context) {
        this.context = context;
    }

    public final synchronized NetworkSecurityMonitorsDatabase getDatabase() {
        // The lock on the class object guards the static instance across all provider objects, not
        // just this one.
        synchronized (NetworkSecurityMonitorsDatabaseProvider.class) {
        // Only the first caller's context is used to build the database; contexts passed in later
        // are ignored.
        if (instance == null) {
            instance =
                    Room.databaseBuilder(
                                    context,
                                    NetworkSecurityMonitorsDatabase.class,
                                    NetworkSecurityMonitorsDatabase.class.getName())
                            .addMigrations(NetworkSecurityMonitorsDatabase.MIGRATION)
                            .build();
        }
        return instance;
        }
    }
}
