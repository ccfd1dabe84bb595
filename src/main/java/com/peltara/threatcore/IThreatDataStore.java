package com.peltara.threatcore;

import com.peltara.threatcore.db.SyncType;
import com.peltara.threatcore.model.ConfigThreatData;
import com.peltara.threatcore.model.NetworkThreat;
import com.peltara.threatcore.model.OsThreatData;

import java.util.List;

/**
 * The device's store of OS, configuration, network and blacklisted-app threats, whether found
 * locally or synced from the server. Active threats are open threats the user has not ignored;
 * open threats the user ignored are listed only by getUserIgnoredThreats.
 */
public interface IThreatDataStore {
    List<IThreatData> getActiveThreats();

    List<IThreatData> getActiveThreatsOfType(IThreatData.DBThreatCategory category);

    List<IThreatData> getActiveNetworkThreats();

    List<IThreatData> getUserIgnoredThreats();

    List<IThreatData> getResolvedThreats();

    /**
     * @return the threat the URI names (an open one first), or null
     */
    IThreatData getThreatDataByUri(String uri);

    IThreatData getThreatDataByUriTypeAndGuid(String uri, String type, String guid);

    void addOsThreat(OsThreatData threat);

    void addConfigThreat(ConfigThreatData threat);

    /**
     * @return true when an open configuration threat with this URI was resolved
     */
    boolean resolveConfigThreat(String uri);

    /**
     * The add-or-update calls match a stored threat by the server guid and return the URI of the
     * stored threat, or null when the threat can't be stored.
     */
    String addOrUpdateOsThreat(L4eThreat threat);

    String addOrUpdateConfigThreat(L4eThreat threat);

    String addOrUpdateBlacklistedAppThreat(L4eThreat threat);

    String addOrUpdateNetworkThreat(NetworkThreat threat);

    void resolveAllNetworkThreats();

    boolean isSynced(String guid, SyncType syncType);

    void addSyncedThreat(String guid, SyncType syncType);
}
