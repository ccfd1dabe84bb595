/*
 * Reacts to the REST client's authorization-revoked callback. In order, it clears the starter's
 * static local-reset flag, tells observers the device is disassociated, and then invalidates the
 * stored authorization.
 */
package com.peltara.sdkcoresecurity.internal;

import android.content.Context;

import com.peltara.restclient.LookoutAuthorizationListener;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

public final class SdkAuthorizationListener implements LookoutAuthorizationListener {

    public static final Logger LOG = LoggerFactory.getLogger(SdkAuthorizationListener.class);
    public final SdkSecurityPrefs preferences;
    public final CoreSecurityObservable observable;

    public SdkAuthorizationListener(Context context, CoreSecurityObservable observable) {
        // Resolves the shared SdkSecurityPrefs instance for the context; the second constructor
        // lets a prepared prefs object be injected instead.
        this(SdkSecurityPrefs.Companion.getInstance(context), observable);
    }

    public SdkAuthorizationListener(SdkSecurityPrefs preferences, CoreSecurityObservable observable) {
        this.preferences = preferences;
        this.observable = observable;
    }

    @Override
    public void onAuthorizationRevoked() {
        LOG.warn("[SdkAuthorizationListener] On key-master authorization revoked.");
        SdkCoreSecurityStarter.sIsLocalReset = false;
        observable.notifyDeviceDisassociated();
        preferences.invalidateAuth();
    }
}
