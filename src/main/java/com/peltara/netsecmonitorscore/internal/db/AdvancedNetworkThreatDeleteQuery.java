package com.peltara.netsecmonitorscore.internal.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class AdvancedNetworkThreatDeleteQuery extends SharedSQLiteStatement {
    public AdvancedNetworkThreatDeleteQuery(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM AdvancedNetworkThreat WHERE id = ? AND network_id = ?";
    }
}
