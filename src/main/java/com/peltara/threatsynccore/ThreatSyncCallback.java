package com.peltara.threatsynccore;

import com.peltara.threatcore.IThreatData;

/**
 * Hears of threats that a threat sync added to the device or whose server action changed.
 */
public interface ThreatSyncCallback {
    void onNewThreat(IThreatData threat);

    void onChangedThreat(IThreatData threat);
}
