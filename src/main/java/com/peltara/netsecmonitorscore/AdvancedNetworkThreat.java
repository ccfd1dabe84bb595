package com.peltara.netsecmonitorscore;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.peltara.bluffdale.enums.Response;
import com.peltara.netsecmonitorscore.internal.NetSecMonitorType;
import com.peltara.netsecmonitorscore.internal.NetworkType;

/**
 * A threat found by a network security monitor, one row of the AdvancedNetworkThreat table.
 * Times are milliseconds; a closed_at of 0 means the threat is still open.
 */
@Entity(tableName = "AdvancedNetworkThreat")
public class AdvancedNetworkThreat {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public long mId;
    @ColumnInfo(name = "monitor_type")
    public final NetSecMonitorType netSecMonitorType;
    @ColumnInfo(name = "network_type")
    public final NetworkType networkType;
    /** JSON list of Classification names. */
    @ColumnInfo(name = "classification")
    public final String classification;
    @ColumnInfo(name = "network_id")
    public final int networkId;
    @ColumnInfo(name = "threat_guid")
    public final String threatGuid;
    @ColumnInfo(name = "detected_at")
    public final long detectedAt;
    @ColumnInfo(name = "closed_at")
    public final long closedAt;
    @ColumnInfo(name = "assessment_id")
    public final Long assessmentId;
    @ColumnInfo(name = "client_response")
    public final Response clientResponse;
    @ColumnInfo(name = "policy_version")
    public final Long policyVersion;
    @ColumnInfo(name = "network_name")
    public final String networkName;

    public AdvancedNetworkThreat(NetSecMonitorType netSecMonitorType, NetworkType networkType,
                                 String classification, int networkId, String threatGuid,
                                 long detectedAt, long closedAt, Long assessmentId,
                                 Response clientResponse, Long policyVersion, String networkName) {
        this.netSecMonitorType = netSecMonitorType;
        this.networkType = networkType;
        this.classification = classification;
        this.networkId = networkId;
        this.threatGuid = threatGuid;
        this.detectedAt = detectedAt;
        this.closedAt = closedAt;
        this.assessmentId = assessmentId;
        this.clientResponse = clientResponse;
        this.policyVersion = policyVersion;
        this.networkName = networkName;
    }

    public long getId() {
        return mId;
    }

    public NetSecMonitorType getNetSecMonitorType() {
        return netSecMonitorType;
    }

    public NetworkType getNetworkType() {
        return networkType;
    }

    public String getClassification() {
        return classification;
    }

    public int getNetworkId() {
        return networkId;
    }

    public String getThreatGuid() {
        return threatGuid;
    }

    public long getDetectedAt() {
        return detectedAt;
    }

    public long getClosedAt() {
        return closedAt;
    }

    public String getNetworkName() {
        return networkName;
    }
}
