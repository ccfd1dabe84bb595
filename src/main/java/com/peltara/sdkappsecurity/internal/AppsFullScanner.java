/*
 * Decides which installed user apps to scan, then runs the cloud scan and the local scan over them
 * as one scan pass. scan() first runs a DB sanity check, resets the shared SecurityState progress
 * and posts a SecurityEvent on the main-thread bus. isFullScanDue() then picks the scan set. When
 * a full scan is due, every non-system package is scanned. Otherwise only packages whose stored
 * file hash is missing or differs are scanned. The chosen packages become one ScannableManifest
 * that goes to the optional NetworkScanner and then to the LocalScanner, with the context's start
 * and finish callbacks wrapped around both.
 */
package com.peltara.sdkappsecurity.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.peltara.androidcommons.otto.BusFactory;
import com.peltara.androidcommons.util.IOUtils;
import com.peltara.androidcommons.util.NetworkChecker;
import com.peltara.androidcommons.util.URIUtils;
import com.peltara.androidcommons.wrappers.HashUtilsWrapper;
import com.peltara.androidcommons.wrappers.SystemWrapper;
import com.peltara.appssecurity.android.scan.FullScanner;
import com.peltara.appssecurity.android.scan.ScannableApplication;
import com.peltara.appssecurity.android.scan.ScannableManifest;
import com.peltara.appssecurity.android.scan.ScannableManifestFactory;
import com.peltara.appssecurity.android.security.LocalScanner;
import com.peltara.appssecurity.android.security.NetworkScanner;
import com.peltara.appssecurity.db.SecurityDBSanityChecker;
import com.peltara.appssecurity.otto.event.SecurityEvent;
import com.peltara.appssecurity.security.AppsSecurityComponent;
import com.peltara.appssecurity.security.ResourceData;
import com.peltara.appssecurity.security.ScanScope;
import com.peltara.appssecurity.ui.dashboard.SecurityState;
import com.peltara.commonplatform.Components;
import com.peltara.commonsecurity.runtime.RuntimeConfig;
import com.peltara.scan.IScanContext;
import com.peltara.scan.ScannerException;
import com.peltara.sdkcoresecurity.internal.SdkMode;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Scans installed applications for un-wanted apps
 */
public final class AppsFullScanner extends FullScanner {

    public static final Logger LOG = LoggerFactory.getLogger(AppsFullScanner.class);

    /**
     * Preference key holding the time of the last due full scan whose network scan ran;
     * isFullScanDue reads it and scan() is the only writer.
     */
    private static final String FULL_SCAN_TIMESTAMP = "full_scan_timestamp";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; the threshold for user-initiated scans.
     */
    private static final long MILLIS_IN_DAY = 86400000L;
    /**
     * Seven days, 7 × 86,400,000 = 604,800,000 ms; the threshold for every scope other than
     * user-initiated.
     */
    private static final long MILLIS_IN_WEEK = 604800000L;

    public final LocalScanner localScanner;
    public final NetworkScanner networkScanner;
    public final ScannableManifestFactory manifestFactory;
    public final NetworkChecker networkChecker;
    public final RuntimeConfig runtimeConfig;
    public final SdkMode sdkMode;
    public final ScanScope scanScope;
    public final HashUtilsWrapper hashUtils;
    /**
     * Previously recorded resources with their URI and file hash; the incremental branch of scan()
     * uses them to skip apps whose file hash has not changed.
     */
    public final List<ResourceData>  resourceData;
    public final SystemWrapper systemWrapper;
    public final SharedPreferences  preferences;
    public final SecurityDBSanityChecker dbSanityChecker;

    public AppsFullScanner(Context context,
                           LocalScanner localScanner,
                           NetworkScanner networkScanner,
                           ScannableManifestFactory manifestFactory,
                           RuntimeConfig runtimeConfig,
                           SdkMode sdkMode,
                           ScanScope scanScope,
                           HashUtilsWrapper hashUtils,
                           List<ResourceData> resourceData,
                           SystemWrapper systemWrapper,
                           final SharedPreferences  preferences,
                           final SecurityDBSanityChecker dbSanityChecker) {
        super(context);

        this.localScanner = localScanner;
        this.networkScanner = networkScanner;
        this.manifestFactory = manifestFactory;
        // The network checker is built here from the context rather than passed in like the other
        // collaborators.
        this.networkChecker = new NetworkChecker(context);
        this.runtimeConfig = runtimeConfig;
        this.sdkMode = sdkMode;
        this.scanScope = scanScope;
        this.preferences = preferences;
        this.hashUtils = hashUtils;
        this.resourceData = resourceData;
        this.systemWrapper = systemWrapper;
        this.dbSanityChecker = dbSanityChecker;
    }

    /**
     * Compares the time since the stored timestamp with a threshold chosen by scope. Example: last
     * full scan 2 days ago gives 172,800,000 ms, which is due for SDK_USER_INITIATED_SCAN (over
     * one day) but not for an automatic scan (under one week). With no stored timestamp the
     * default 0 makes the difference huge, so the first scan is always full.
     */
    public boolean isFullScanDue() {
        return ScanScope.SDK_USER_INITIATED_SCAN.equals(scanScope) ?
                systemWrapper.currentTimeMillis() - this.preferences.getLong(FULL_SCAN_TIMESTAMP, 0) > MILLIS_IN_DAY :
                systemWrapper.currentTimeMillis() - this.preferences.getLong(FULL_SCAN_TIMESTAMP, 0) > MILLIS_IN_WEEK;
    }

    @Override
    public void scan(IScanContext c) throws ScannerException {

        //run DB sanity check
        dbSanityChecker.runDBSanityCheck();

        // Progress is reset and the HASHING state set before the bus event, so subscribers read
        // the fresh state when they react.
        SecurityState.getInstance().setCurrentAppNumber(0);
        SecurityState.getInstance().setScanState(SecurityState.ScanState.HASHING);
        SecurityState.getInstance().startProgress();
        new BusFactory().getMainThreadBus().post(new SecurityEvent());

        List<PackageInfo> toScan = new ArrayList<>();
        if (isFullScanDue()) {
            for (PackageInfo packageInfo : mPm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
                // Drops both system apps and updated system apps; only packages with neither flag
                // bit set are kept.
                if ((packageInfo.applicationInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) == 0) {
                    toScan.add(packageInfo);
                }
            }
            // Newest updates first, so the most recently changed apps lead the manifest.
            Collections.sort(toScan, new PackageUpdateTimeComparator());
        } else {
            List<PackageInfo> installedPkgs = new ArrayList<>();
            for (PackageInfo packageInfo : mPm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
                if ((packageInfo.applicationInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) == 0) {
                    installedPkgs.add(packageInfo);
                }
            }
            Collections.sort(installedPkgs, new PackageUpdateTimeComparator());

            // Only scan apps that are not yet known with the same file hash
            for (PackageInfo packageInfo : installedPkgs) {
                boolean fileAlreadyInList = false;
                // An app counts as known when its URI matches a recorded entry and that entry's
                // hash equals the current file hash. Example: a recorded URI with an old hash
                // gives a mismatch, so the app is scanned again. An app with no recorded entry is
                // always scanned.
                String appUri = URIUtils.getAppUriFromPackageName(packageInfo.packageName);
                for (ResourceData resourceObj : resourceData) {
                    if (!appUri.equals(resourceObj.getUri())) {
                        continue;
                    }
                    ScannableApplication app = new ScannableApplication(packageInfo, mPm);
                    String hash = resourceObj.getFileHash();
                    if (hash.equals(hashUtils.asString(app.getFileHash()))) {
                        fileAlreadyInList = true;
                    }
                    // Only the first entry with a matching URI is compared; any later duplicates
                    // for the same URI are ignored.
                    break;
                }
                if (!fileAlreadyInList) {
                    toScan.add(packageInfo);
                }
            }
        }

        // The manifest is built even when toScan is empty, so the callbacks and the local scan
        // still run on an empty target set.
        ScannableManifest targets = manifestFactory.forPackageInfoList(toScan);

        try {
            c.startingScanOf(targets, c);
            c.startingScanWith(this, targets, c);

            // All five conditions must hold for the cloud scan. An empty package list alone skips
            // it, as does ON_DEVICE mode or an unregistered client.
            if (runtimeConfig.isCloudScanEnabled() && networkChecker.isNetworkAvailable() &&
                    !Components.from(AppsSecurityComponent.class).settingsProvider().isUnregistered() &&
                    sdkMode != SdkMode.ON_DEVICE && !toScan.isEmpty()) {
                networkScanner.scan(c, targets);
                // Re-checked so that incremental runs never advance the timestamp. If the cloud
                // scan is skipped, the timestamp stays as it is and the next scan is still a full
                // one.
                if (isFullScanDue()) {
                    preferences.edit().putLong(FULL_SCAN_TIMESTAMP, systemWrapper.currentTimeMillis()).apply();
                }
            }
            LOG.debug("Starting local scan for the installed apps.");
            SecurityState.getInstance().setScanState(SecurityState.ScanState.LOCAL_SCANNING);
            // The local scan runs whether or not the cloud scan ran.
            localScanner.scan(c, targets);
        } finally {
            // In finally, so the finish callbacks fire and the manifest is closed even when a
            // scanner throws; the finish calls run in the reverse order of the start calls.
            c.finishedScanWith(this, targets, c);
            c.finishedScanOf(targets, c);
            IOUtils.closeQuietly(targets);
        }
    }

    /**
     * Orders packages by last update time, most recently updated first.
     */
    public static final class PackageUpdateTimeComparator implements Comparator<PackageInfo> {

        @Override
        public int compare(PackageInfo lhs, PackageInfo rhs) {
            long lhsLastUpdateTime = lhs.lastUpdateTime;
            long rhsLastUpdateTime = rhs.lastUpdateTime;
            // Descending by lastUpdateTime, using comparisons rather than subtraction. Example:
            // lhs 200, rhs 100 gives -1, so lhs sorts first.
            return rhsLastUpdateTime < lhsLastUpdateTime ? -1 : (rhsLastUpdateTime == lhsLastUpdateTime ? 0 : 1);
        }
    }
}
