package com.peltara.sdkcoresecurity;

import com.peltara.sdkcoresecurity.internal.CoreSecurityObservable;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStartupTaskRegistry;
import com.peltara.sdkcoresecurity.internal.SdkMode;
import com.peltara.sdkcoresecurity.internal.SdkSecurityEnablementGroup;

public interface CoreSecurityComponent {
    SdkSecurityEnablementGroup sdkSecurityEnablementGroup();

    SdkCoreSecurityTaskManager sdkCoreSecurityTaskManager();

    SdkCoreSecurityStartupTaskRegistry sdkCoreSecurityStartupTaskRegistry();

    CoreSecurityObservable coreSecurityObservable();

    SdkMode sdkMode();
}
