package com.peltara.rootdetectioncore;

import com.peltara.threatcore.IThreatData;

/**
 * Hears each status a detector publishes and each local OS threat a detection adds.
 */
public interface RootDetectionListener {
    void onPublish(RootDetectionStatus status);

    void onThreatStateChange(IThreatData threat);
}
