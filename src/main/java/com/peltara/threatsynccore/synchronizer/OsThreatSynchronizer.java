/*
 * Keeps local OS threat records in step with the server. syncRemoteThreat writes each server
 * threat into the store from ThreatDataStoreFactory and reads the stored OsThreatData back by the
 * returned uri. It then raises the base class's new-threat or changed-threat notification; the
 * local-side sync methods do nothing.
 */
package com.peltara.threatsynccore.synchronizer;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.threatcore.IThreatData;
import com.peltara.threatcore.IThreatDataStore;
import com.peltara.threatcore.L4eThreat;
import com.peltara.threatcore.ThreatDataStoreFactory;
import com.peltara.threatcore.model.OsThreatData;
import com.peltara.threatcore.util.ThreatTypeDetector;
import com.peltara.threatsynccore.ThreatSyncCallback;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends ThreatSynchronizer for processing os threats.
 */
public final class OsThreatSynchronizer extends ThreatSynchronizer<OsThreatData> {
    public static final Logger LOGGER = LoggerFactory.getLogger(OsThreatSynchronizer.class);
    public final ThreatDataStoreFactory threatDataStoreFactory;

    public OsThreatSynchronizer(final ThreatDataStoreFactory threatDataStoreFactory,
                                final Set<ThreatSyncCallback> callbacks) {
        super(callbacks);
        this.threatDataStoreFactory = threatDataStoreFactory;
    }

    @Override
    public final boolean matchesLocalThreat(final IThreatData localThreat) {
        return ThreatTypeDetector.isOsThreat(localThreat.getUri());
    }

    @Override
    public final boolean matchesRemoteThreat(final L4eThreat remoteThreat) {
        // Exact, case-sensitive match on type "os".
        return StringUtils.equals(remoteThreat.getType(),"os");
    }

    @Override
    public final void syncOpenThreat(final IThreatData localThreat,
                                     final L4eThreat remoteThreat) {
        // not used
    }

    @Override
    public final void syncResolvedThreat(final IThreatData localThreat,
                                         final L4eThreat remoteThreat) {
        // not used
    }

    @Override
    public final void syncRemoteThreat(final IThreatData localThreat,
                                       final L4eThreat remoteThreat) {
        /*
         * There is no change in the current open threat unless:
         * a. A threat exists remotely as open whereas the local threat does not OR
         * b. The action type has changed
         */
        final boolean isNewOpenThreat = localThreat == null && remoteThreat.isOpen();
        // Both flags use the local threat as it was before addOrUpdateOsThreat below changes the
        // store, so this order must stay.
        final boolean hasActionChanged = hasActionChanged(localThreat,remoteThreat);
        final IThreatDataStore threatDataStore = threatDataStoreFactory.getThreatDataStore();
        // Unlike BlacklistedAppThreatSynchronizer, a closed server threat with no local record is
        // still written.
        final String uri = threatDataStore.addOrUpdateOsThreat(remoteThreat);
        final String type = remoteThreat.getLesClassification();


        // A blank returned uri or a blank classification is treated as a failed write and ends the
        // sync.
        if (StringUtils.isBlank(uri) || StringUtils.isBlank(type)) {
            LOGGER.error("Failed to update os threat database " + remoteThreat.toString());
            return;
        }

        final  IThreatData localUpdatedThreat = threatDataStore.getThreatDataByUri(uri);
        // The instanceof test also rejects a null result, so the casts below never receive null.
        if (!(localUpdatedThreat instanceof OsThreatData)) {
            LOGGER.warn("Retrieved non-OsThreat from DB");
            return;
        }

        // A new open threat takes precedence over an action change; with neither, the store is
        // updated without a notification.
        if(isNewOpenThreat) {
            LOGGER.getClass();
            onNewThreat((OsThreatData) localUpdatedThreat);
        } else if(hasActionChanged) {
            onChangedThreat((OsThreatData) localUpdatedThreat);
        }
    }
}
