package com.peltara.sdkcoresecurity;

import com.peltara.sdkcoresecurity.internal.CoreSecurityObservable;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStartupTaskRegistry;
import com.peltara.sdkcoresecurity.internal.SdkMode;

/**
 * The core parts the SDK modules use.
 */
public interface CoreSecurityComponent {
    SdkMode sdkMode();

    CoreSecurityObservable coreSecurityObservable();

    SdkCoreSecurityStartupTaskRegistry sdkCoreSecurityStartupTaskRegistry();

    SdkCoreSecurityTaskManager sdkCoreSecurityTaskManager();
}
