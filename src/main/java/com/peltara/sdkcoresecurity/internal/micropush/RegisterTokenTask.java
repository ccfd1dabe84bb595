/*
 * A Runnable that registers a push token. It marks the starter's token service as in progress,
 * publishes the token on the shared core security component, and then asks the held token manager
 * to register it.
 */
package com.peltara.sdkcoresecurity.internal.micropush;

import com.peltara.commonplatform.Components;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityComponentImpl;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStarter;

public final class RegisterTokenTask implements Runnable {
    public final MicropushTokenManagerHolder holder;
    public final String token;

    public RegisterTokenTask(final MicropushTokenManagerHolder managerHolder, final String pushToken) {
        holder = managerHolder;
        token = pushToken;
    }

    @Override
    public void run() {
        SdkCoreSecurityStarter.sPushTokenServiceIsInProgress = true;
        // The token has to be stored before registerToken runs, because
        // SharedPrefsTokenDatastore.getToken reads the live token from this component field and
        // not from any argument.
        Components.from(SdkCoreSecurityComponentImpl.class).pushToken = token;
        holder.tokenManager.registerToken();
    }
}
