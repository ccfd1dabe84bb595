package com.peltara.threatcore.model;

import com.peltara.change.events.threat.Classification;
import com.peltara.threatcore.L4eThreat;

import java.util.Date;
import java.util.List;

/**
 * A threat of the network security monitors' database (ARP spoofing, port scan), shown beside the
 * threat store's threats.
 */
public class NetworkMonitorThreatData extends ThreatData {
    private final String threatId;
    private final int networkId;
    private final String networkType;
    private final String networkSsid;
    private final List<Classification> classifications;

    public NetworkMonitorThreatData(String uri, String guid, String threatId, Date detectedAt, Date closedAt,
                                    int networkId, String networkType, String networkSsid,
                                    List<Classification> classifications) {
        super(uri, detectedAt, false, closedAt, guid, null, L4eThreat.ActionType.NOTIFY.getNumberVal(),
                DetectionScope.LOCAL.getValue(), null);
        this.threatId = threatId;
        this.networkId = networkId;
        this.networkType = networkType;
        this.networkSsid = networkSsid;
        this.classifications = classifications;
    }

    public List<Classification> getClassifications() {
        return classifications;
    }

    @Override
    public DBThreatCategory getThreatCategory() {
        return DBThreatCategory.NETWORK_MONITOR;
    }
}
