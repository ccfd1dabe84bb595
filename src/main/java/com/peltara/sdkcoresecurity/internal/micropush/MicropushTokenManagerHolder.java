/*
 * Holds the MicropushTokenManager taken from the component registry, so other code such as
 * RegisterTokenTask can reach it through one public field. The no-argument constructor looks up
 * both the context and the manager, and the two-argument constructor stores only the manager.
 */
package com.peltara.sdkcoresecurity.internal.micropush;

import android.content.Context;

import com.peltara.commonplatform.Components;
import com.peltara.micropushmanagercore.MicropushManagerComponent;
import com.peltara.micropushmanagercore.MicropushTokenManager;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityComponentImpl;

public final class MicropushTokenManagerHolder {
    public final MicropushTokenManager tokenManager;

    public MicropushTokenManagerHolder() {
        this(Components.from(SdkCoreSecurityComponentImpl.class).context(),
                Components.from(MicropushManagerComponent.class).micropushTokenManager());
    }

    public MicropushTokenManagerHolder(Context context, MicropushTokenManager micropushTokenManager) {
        tokenManager = micropushTokenManager;
    }
}
