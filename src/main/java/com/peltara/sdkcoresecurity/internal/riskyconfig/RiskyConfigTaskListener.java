package com.peltara.sdkcoresecurity.internal.riskyconfig;

import com.peltara.riskyconfig.RiskyConfigListener;
import com.peltara.riskyconfig.RiskyConfigStatus;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.threatcore.IThreatData;

/**
 * The core's listener of the risky-config tasks: it logs each report that was sent and each local
 * config threat that was created or resolved (the tasks send the report and keep the threats).
 */
public final class RiskyConfigTaskListener implements RiskyConfigListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(RiskyConfigTaskListener.class);

    @Override
    public void onNotify(RiskyConfigStatus status) {
        LOGGER.debug("[RiskyConfig] report sent: {}", status);
    }

    @Override
    public void onThreatStateChanged(IThreatData threat) {
        LOGGER.debug("[RiskyConfig] config threat changed: {} {}", threat.getThreatGuid(), threat.getUri());
    }
}
