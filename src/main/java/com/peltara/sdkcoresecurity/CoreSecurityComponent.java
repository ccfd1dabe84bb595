package com.peltara.sdkcoresecurity;

import android.content.Context;

import com.peltara.appssecurity.providers.EventProvider;

import com.peltara.sdkcoresecurity.internal.CoreSecurityObservable;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStartupTaskRegistry;
import com.peltara.sdkcoresecurity.internal.SdkMode;
import com.peltara.sdkcoresecurity.internal.SdkSecurityEnablementGroup;

import java.util.concurrent.atomic.AtomicReference;

/**
 * What the SDK core shares with its modules: its observable, startup task registry and task
 * manager, mode and the features that mode enables.
 */
public interface CoreSecurityComponent {

    Context context();

    CoreSecurityObservable coreSecurityObservable();

    SdkCoreSecurityStartupTaskRegistry sdkCoreSecurityStartupTaskRegistry();

    SdkCoreSecurityTaskManager sdkCoreSecurityTaskManager();

    SdkMode sdkMode();

    SdkSecurityEnablementGroup sdkSecurityEnablementGroup();

    /** Where the app-security module puts its event provider. */
    AtomicReference<EventProvider> appsSecurityEventsProviderHolder();
}
