package com.peltara.netsecmonitorscore.internal.db;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.peltara.netsecmonitorscore.AdvancedNetworkThreat;

public final class AdvancedNetworkThreatInsertionAdapter extends EntityInsertionAdapter<AdvancedNetworkThreat> {
    public AdvancedNetworkThreatInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        // nullif turns an unset id of 0 into NULL, so SQLite assigns the next row id.
        return "INSERT OR ABORT INTO `AdvancedNetworkThreat` (`id`,`threat_guid`,`monitor_type`,`network_type`,`classification`,`network_id`,`detected_at`,`closed_at`,`assessment_id`,`client_response`,`policy_version`,`network_name`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, AdvancedNetworkThreat value) {
        statement.bindLong(1, value.mId);
        bindString(statement, 2, value.threatGuid);
        bindString(statement, 3, value.netSecMonitorType == null ? null : value.netSecMonitorType.name());
        bindString(statement, 4, value.networkType == null ? null : value.networkType.name());
        bindString(statement, 5, value.classification);
        statement.bindLong(6, value.networkId);
        statement.bindLong(7, value.detectedAt);
        statement.bindLong(8, value.closedAt);
        bindLong(statement, 9, value.assessmentId);
        bindString(statement, 10, value.clientResponse == null ? null : value.clientResponse.name());
        bindLong(statement, 11, value.policyVersion);
        bindString(statement, 12, value.networkName);
    }

    private static void bindString(SupportSQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    private static void bindLong(SupportSQLiteStatement statement, int index, Long value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindLong(index, value);
        }
    }
}
