package com.peltara.sdksecurity;

import com.peltara.sdkappsecurity.SdkAppSecurityListener;
import com.peltara.sdkcoresecurity.SdkCoreSecurityListener;
import com.peltara.sdkdevicesecurity.SdkDeviceSecurityListener;
import com.peltara.sdknetworksecurity.SdkNetworkSecurityListener;

/**
 * Hears the SDK's start and each module: SdkSecurity hands it to the core and to the app, device
 * and network modules.
 */
public interface SdkSecurityListener extends SdkCoreSecurityListener, SdkAppSecurityListener,
        SdkDeviceSecurityListener, SdkNetworkSecurityListener {
}
