package com.peltara.netsecmonitorscore.internal.db;

import com.peltara.netsecmonitorscore.AdvancedNetworkThreat;

import java.util.Collection;

public interface NetSecMonitorsDbAccessor {
    /**
     * @return the threat the URI names, or null when there is none
     */
    AdvancedNetworkThreat getThreatFromUri(String uri);

    Collection<AdvancedNetworkThreat> getActiveThreats();

    Collection<AdvancedNetworkThreat> getResolvedThreats();
}
