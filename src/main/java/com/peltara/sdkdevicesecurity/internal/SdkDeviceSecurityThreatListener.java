package com.peltara.sdkdevicesecurity.internal;

import com.peltara.threatcore.IThreatData;

/**
 * Hears the local OS threats that root detections add.
 */
public interface SdkDeviceSecurityThreatListener {
    void onThreatStateChange(IThreatData threat);
}
