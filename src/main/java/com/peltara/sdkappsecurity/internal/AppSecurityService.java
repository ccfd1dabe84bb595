/*
 * Provides the app-scanning implementation of the shared SecurityService singleton. ensureInstance
 * installs it only when no instance is registered yet. getFullScanner builds a new AppsFullScanner
 * on each call from fresh local and network scanners, component-supplied runtime config and SDK
 * mode, the given scope, every resource data record held in SecurityDB, and a private preferences
 * file named app_scan_prefs.
 */
package com.peltara.sdkappsecurity.internal;

import android.content.Context;

import com.peltara.androidcommons.wrappers.HashUtilsWrapper;
import com.peltara.androidcommons.wrappers.SystemWrapper;
import com.peltara.appssecurity.android.scan.FullScanner;
import com.peltara.appssecurity.android.scan.ScannableManifestFactory;
import com.peltara.appssecurity.android.security.LocalScanner;
import com.peltara.appssecurity.android.security.NetworkScanner;
import com.peltara.appssecurity.db.SecurityDB;
import com.peltara.appssecurity.db.SecurityDBSanityChecker;
import com.peltara.appssecurity.security.ScanScope;
import com.peltara.appssecurity.security.SecurityService;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.commonsecurity.CommonSecurityComponent;
import com.peltara.sdkcoresecurity.CoreSecurityComponent;

public final class AppSecurityService extends SecurityService {

    /**
     * {@inheritDoc}
     */
    @Override
    public final FullScanner getFullScanner(Context context, ScanScope scope) {
        // Nothing here is cached: each call creates new collaborators and queries SecurityDB for
        // all resource datas at call time, so two scanners from two calls are independent objects.
        return new AppsFullScanner(context,
                new LocalScanner(),
                new NetworkScanner(),
                new ScannableManifestFactory(),
                Components.from(CommonSecurityComponent.class).runtimeConfig(),
                Components.from(CoreSecurityComponent.class).sdkMode(),
                scope,
                new HashUtilsWrapper(),
                SecurityDB.getInstance().getAllResourceDatas(),
                new SystemWrapper(),
                Components.from(AndroidComponent.class).context().getSharedPreferences("app_scan_prefs", PREFS_MODE),
                new SecurityDBSanityChecker());
    }

    public static final int PREFS_MODE = Context.MODE_PRIVATE;

    public static void ensureInstance() {
        // The class lock makes the null check and the install one step for callers of this method,
        // so concurrent calls cannot both install. An instance that is already registered, of any
        // subclass, is left in place.
        synchronized (SecurityService.class) {
            if (SecurityService.getInstanceOnly() == null) {
                SecurityService.setInstance(new AppSecurityService());
            }
        }
    }
}
