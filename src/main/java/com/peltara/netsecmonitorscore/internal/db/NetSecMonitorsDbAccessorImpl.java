package com.peltara.netsecmonitorscore.internal.db;

import android.content.Context;

import com.peltara.netsecmonitorscore.AdvancedNetworkThreat;
import com.peltara.netsecmonitorscore.NetSecThreatDetector;

import java.util.Collection;

/**
 * Reads the network security monitors' database. Room refuses queries on the main thread, so
 * callers run these on a background thread.
 */
public final class NetSecMonitorsDbAccessorImpl implements NetSecMonitorsDbAccessor {
    public final NetworkSecurityMonitorsDatabaseProvider databaseProvider;

    public NetSecMonitorsDbAccessorImpl(Context context) {
        this.databaseProvider = new NetworkSecurityMonitorsDatabaseProvider(context);
    }

    private AdvancedNetworkThreatDao dao() {
        return databaseProvider.getDatabase().advancedNetworkThreatDao();
    }

    @Override
    public AdvancedNetworkThreat getThreatFromUri(String uri) {
        Long id = NetSecThreatDetector.getIdFromUri(uri);
        return id == null ? null : dao().findById(id);
    }

    @Override
    public Collection<AdvancedNetworkThreat> getActiveThreats() {
        return dao().getOpenThreats();
    }

    @Override
    public Collection<AdvancedNetworkThreat> getResolvedThreats() {
        return dao().getResolvedThreats();
    }
}
