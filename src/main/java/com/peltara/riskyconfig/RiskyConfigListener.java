package com.peltara.riskyconfig;

import com.peltara.threatcore.IThreatData;

public interface RiskyConfigListener {
    /** A risky-config report was sent with this status. */
    void onNotify(RiskyConfigStatus status);

    /** A local config threat was created or resolved. */
    void onThreatStateChanged(IThreatData threat);
}
