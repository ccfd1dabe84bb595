package com.peltara.threatsynccore.synchronizer;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.threatcore.IThreatData;
import com.peltara.threatcore.IThreatDataStore;
import com.peltara.threatcore.L4eThreat;
import com.peltara.threatcore.ThreatDataStoreFactory;
import com.peltara.threatcore.model.ConfigThreatData;
import com.peltara.threatcore.util.ThreatTypeDetector;
import com.peltara.threatsynccore.ThreatSyncCallback;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends ThreatSynchronizer for processing configuration threats.
 * When a configuration threat comes from the server, this class ensures that
 * this threat and its details is added to local db.
 * <p>
 * There is no remediation done for these threats.
 * <p>
 */
public final class ConfigThreatSynchronizer extends ThreatSynchronizer<ConfigThreatData> {
    public static final Logger LOGGER = LoggerFactory.getLogger(ConfigThreatSynchronizer.class);
    public final ThreatDataStoreFactory threatDataStoreFactory;

    public ConfigThreatSynchronizer(final ThreatDataStoreFactory threatDataStoreFactory,
                                    final Set<ThreatSyncCallback> callbacks) {
        super(callbacks);
        this.threatDataStoreFactory = threatDataStoreFactory;
    }

    @Override
    public final boolean matchesLocalThreat(IThreatData localThreat) {
        return ThreatTypeDetector.isConfigThreat(localThreat.getUri());
    }

    @Override
    public final boolean matchesRemoteThreat(L4eThreat remoteThreat) {
        // Only the exact, case-sensitive type "configuration" matches.
        return StringUtils.equals(remoteThreat.getType(), "configuration");
    }

    @Override
    public final void syncOpenThreat(IThreatData localThreat, L4eThreat remoteThreat) {
       //not used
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
         * b. The action type has changed.
         */
        final boolean hasActionChanged = hasActionChanged(localThreat, remoteThreat);
        // Captured before addOrUpdateConfigThreat writes the server threat, so both flags compare
        // against the previous local state.
        final boolean isNewOpenThreat = localThreat == null && remoteThreat.isOpen();
        final IThreatDataStore threatDataStore = threatDataStoreFactory.getThreatDataStore();
        // Open and closed server threats are both written. A blank URI or classification stops the
        // sync without callbacks.
        final String uri = threatDataStore.addOrUpdateConfigThreat(remoteThreat);
        final String type = remoteThreat.getLesClassification();

        if (StringUtils.isBlank(uri) || StringUtils.isBlank(type)) {
            LOGGER.error("Failed to update config threat database " + remoteThreat.toString());
            return;
        }

        // A missing row also fails the instanceof check, so callbacks never receive null.
        final IThreatData localUpdatedThreat = threatDataStore.getThreatDataByUri(uri);
        if (!(localUpdatedThreat instanceof ConfigThreatData)) {
            LOGGER.warn("Retrieved non-ConfigThreat from DB");
            return;
        }

        if (isNewOpenThreat) {
            LOGGER.getClass();
            onNewThreat(((ConfigThreatData) localUpdatedThreat));
        } else if (hasActionChanged) {
            onChangedThreat((ConfigThreatData) localUpdatedThreat);
        }
    }

    /**
     * We extend equality by checking if the info from remoteThreat is not the same as what we
     * have locally
     * Both the action type and the detail json for the threat must be the same for it to
     * be the same wrt equality.
     *
     * This methods returns true if
     * 1. action has changed
     * 2. threatDetailsJson has changed
     * false if no change. No change means no sync.
     */
    @Override
    public final boolean hasActionChanged(IThreatData localThreat,
                                          L4eThreat remoteThreat) {
        // The action is checked first. Details are compared only when the action is unchanged.
        if (super.hasActionChanged(localThreat, remoteThreat)) {
            return true;
        }
        return hasConfigDetailsChanged(localThreat, remoteThreat);
    }

    private boolean hasConfigDetailsChanged(final IThreatData localThreat,
                                            final L4eThreat remoteThreat) {
        if (localThreat != null) {
            // the details of the server threat and of the local threat can be null.
            String dtmsDetailsJsonStr = "";
            // Null on either side becomes "". Two null details therefore compare equal, while null
            // against any non-empty details counts as a change.
            String dbDetailsJsonStr = "";
            // Details are compared as text, so the same content serialized differently also counts
            // as a change.
            if (remoteThreat.getLesClassificationDetails() != null) {
                // convert the details object to string
                dtmsDetailsJsonStr = remoteThreat.getLesClassificationDetails().toString();
            }
            // A non-null local threat must be a ConfigThreatData. Any other type throws
            // ClassCastException here.
            final ConfigThreatData configThreat = (ConfigThreatData) localThreat;
            final String threatDetailsJson = configThreat.getThreatDetailsJson();
            if (threatDetailsJson != null) {
                dbDetailsJsonStr = threatDetailsJson;
            }
            return !dtmsDetailsJsonStr.equals(dbDetailsJsonStr);
        }
        // With no local threat, there are no stored details to differ from, so only the action
        // check decides.
        return false;
    }
}
