/*
 * Keeps local records of blacklisted apps in step with the server. Only syncRemoteThreat does
 * work: it fills a missing app name from the PackageManager and writes the server threat into the
 * store from ThreatDataStoreFactory. It then reads the stored record back by uri, classification
 * and guid and raises the base class's new-threat or changed-threat notification. The two
 * local-side sync methods are empty, so local blacklisted-app threats are never sent to the server
 * from here.
 */
package com.peltara.threatsynccore.synchronizer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.threatcore.IThreatData;
import com.peltara.threatcore.IThreatDataStore;
import com.peltara.threatcore.L4eThreat;
import com.peltara.threatcore.ThreatDataStoreFactory;
import com.peltara.threatcore.model.BlacklistedAppThreatData;
import com.peltara.threatcore.util.ThreatTypeDetector;
import com.peltara.threatsynccore.ThreatSyncCallback;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class BlacklistedAppThreatSynchronizer extends ThreatSynchronizer<BlacklistedAppThreatData> {
    public static final Logger LOGGER = LoggerFactory.getLogger(BlacklistedAppThreatSynchronizer.class);
    public final Context context;
    public final ThreatDataStoreFactory threatDataStoreFactory;

    public BlacklistedAppThreatSynchronizer(final Context context,
                                            final ThreatDataStoreFactory threatDataStoreFactory,
                                            final Set<ThreatSyncCallback> callbacks) {
        super(callbacks);
        this.context = context;
        this.threatDataStoreFactory = threatDataStoreFactory;
    }

    @Override
    public final boolean matchesLocalThreat(final IThreatData localThreat) {
        return ThreatTypeDetector.isAppThreat(localThreat.getUri());
    }

    @Override
    public final boolean matchesRemoteThreat(L4eThreat remoteThreat) {
        // Exact, case-sensitive match on "blacklisted_app", the classification
        // AppFileThreatSynchronizer rejects.
        return remoteThreat.getLesClassification() != null &&
            StringUtils.equals(remoteThreat.getLesClassification(), "blacklisted_app");
    }

    /**
     * Does nothing, so open local blacklisted-app threats produce no server events here.
     */
    @Override
    public final void syncOpenThreat(final IThreatData localThreat,
                                     final L4eThreat remoteThreat) { }

    /**
     * Does nothing, so resolved local blacklisted-app threats produce no server events here.
     */
    @Override
    public final void syncResolvedThreat(final IThreatData localThreat,
                                         final L4eThreat remoteThreat) { }
    @Override
    public final void syncRemoteThreat(final IThreatData localThreat,
                                       final L4eThreat remoteThreat) {
        /*
         * There is no change in the current open threat unless:
         * a. A threat exists remotely as open whereas the local threat does not OR
         * b. The action type has changed.
         */
        final boolean hasActionChanged = hasActionChanged(localThreat, remoteThreat);
        // Both flags are computed before addOrUpdateBlacklistedAppThreat below changes the store,
        // so they describe the local state as it was before this sync.
        final boolean isNewOpenThreat = localThreat == null && remoteThreat.isOpen();
        final IThreatDataStore threatDataStore = threatDataStoreFactory.getThreatDataStore();

        // With no local record and a closed server threat there is nothing to store or report; a
        // closed threat with a local record goes on and is written.
        if (localThreat == null && !remoteThreat.isOpen()) {
            LOGGER.warn("The server threat is closed but there is no matching local threat.");
            return;
        }

        // Fill in the app name from the PackageManager when the server threat has none
        if (remoteThreat.getAppName() == null || remoteThreat.getAppName().isEmpty()) {
            // Looks up the installed package's label; on API 33 (TIRAMISU) and later the
            // ApplicationInfoFlags overload is used, and older releases take the int flags form.
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo appInfo;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    appInfo = pm.getApplicationInfo(
                            remoteThreat.getPackageName(),
                            PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
                } else {
                    appInfo = pm.getApplicationInfo(
                            remoteThreat.getPackageName(),
                            PackageManager.GET_META_DATA);
                }
                final String appLabel = pm.getApplicationLabel(appInfo).toString();
                LOGGER.getClass();
                remoteThreat.setAppName(appLabel);
            } catch (PackageManager.NameNotFoundException e) {
                // A package not installed on this device leaves the app name empty and the sync
                // goes on.
                LOGGER.getClass();
            }
        }

        // The store returns the record's uri; a blank uri or a blank classification is treated as
        // a failed write.
        final String uri = threatDataStore.addOrUpdateBlacklistedAppThreat(remoteThreat);
        final String type = remoteThreat.getLesClassification();

        if (StringUtils.isBlank(uri) || StringUtils.isBlank(type)) {
            LOGGER.error("Failed to update blacklisted app threat database " + remoteThreat.toString());
            return;
        }

        // Reads back the record just written, keyed by uri, classification and server guid.
        final IThreatData localUpdatedThreat = threatDataStore.getThreatDataByUriTypeAndGuid(
                uri,
                type,
                remoteThreat.getThreatGuid());

        if (localUpdatedThreat != null && !(localUpdatedThreat instanceof BlacklistedAppThreatData)) {
            LOGGER.error("Retrieved non-BlacklistedAppThreat from DB");
            return;
        }

        // A new open threat takes precedence over an action change; when neither flag is set the
        // store is still updated but no notification fires.
        if (isNewOpenThreat) {
            LOGGER.getClass();
            onNewThreat((BlacklistedAppThreatData) localUpdatedThreat);
        } else if (hasActionChanged) {
            onChangedThreat((BlacklistedAppThreatData) localUpdatedThreat);
        }
    }
}
