package com.peltara.netsecmonitorscore.internal.db;

import com.peltara.netsecmonitorscore.AdvancedNetworkThreat;

import java.util.ArrayList;

public interface AdvancedNetworkThreatDao {
    /**
     * Removes the threat with this row id on this network.
     */
    int deleteThreat(long id, long networkId);

    AdvancedNetworkThreat findById(long id);

    ArrayList getOpenThreats();

    ArrayList getResolvedThreats();

    long insert(AdvancedNetworkThreat advancedNetworkThreat);
}
