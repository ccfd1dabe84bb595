/*
 * Reconciles application and file threats between the device's local threat records and the
 * server's threat list. syncOpenThreat and syncResolvedThreat start from a local threat. They send
 * detection and removal-response events through the SecurityEventComposer when the server does not
 * already hold that state. syncRemoteThreat starts from a server threat and either copies a
 * changed server action into SecurityDB or answers with a removal response. The IThreatDataStore
 * holds ACTIVE and RESOLVED sync marks per threat guid, which these methods check before sending
 * and set afterwards, so each event goes out once per guid.
 */
package com.peltara.threatsynccore.synchronizer;

import com.peltara.androidcommons.util.Immutable;
import com.peltara.appssecurity.db.SecurityDB;
import com.peltara.appssecurity.security.ResolvedThreat;
import com.peltara.appssecurity.security.ResourceData;
import com.peltara.appssecurity.security.ScanScope;
import com.peltara.appssecurity.security.events.SecurityEventComposer;
import com.peltara.security.threatnet.kb.ResponseKind;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.threatcore.IThreatData;
import com.peltara.threatcore.IThreatDataStore;
import com.peltara.threatcore.L4eThreat;
import com.peltara.threatcore.db.SyncType;
import com.peltara.threatcore.filter.ThreatFilter;
import com.peltara.threatcore.model.OpenThreatData;
import com.peltara.threatcore.model.ResolvedThreatData;
import com.peltara.threatcore.util.ThreatTypeDetector;
import com.peltara.threatsynccore.ThreatSyncCallback;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class AppFileThreatSynchronizer extends ThreatSynchronizer {
    public static final Logger LOGGER = LoggerFactory.getLogger(AppFileThreatSynchronizer.class);
    /**
     * Lower-case server threat types this synchronizer accepts; matchesRemoteThreat lower-cases
     * the incoming type before checking, so "Application" or "FILE" also match.
     */
    public static final List<String> appFileTypes = Immutable.newList(new String[]{"application", "file"});
    /**
     * Server classifications this synchronizer rejects, compared exactly and without case folding;
     * BlacklistedAppThreatSynchronizer accepts "blacklisted_app", so such a threat is not claimed
     * by both.
     */
    public static final List<String> blacklistedClassifications = Immutable.newList(new String[]{"blacklisted_app", "sideloaded_app"});
    public final SecurityEventComposer securityEventComposer;
    /**
     * Holds the ACTIVE and RESOLVED marks keyed by threat guid that all three sync methods share.
     */
    public final IThreatDataStore threatDataStore;
    public final ThreatFilter threatFilter;

    public AppFileThreatSynchronizer(Set<ThreatSyncCallback> callbacks,
                                     SecurityEventComposer securityEventComposer,
                                     IThreatDataStore threatDataStore,
                                     ThreatFilter threatFilter) {
        super(callbacks);
        this.securityEventComposer = securityEventComposer;
        this.threatDataStore = threatDataStore;
        this.threatFilter = threatFilter;
    }

    /**
     * Sync open local app file threat.
     *
     * When the server does not have the threat open, a detection event is sent once for a
     * warnable local threat and the threat guid is marked as synced for detection.
    */
    @Override
    public final void syncOpenThreat(IThreatData localThreat, L4eThreat remoteThreat) {
        // An open server copy means the detection is already known upstream, so nothing is sent; a
        // null or closed remote threat goes on.
        if (remoteThreat != null && remoteThreat.isOpen()) {
            return;
        }

        // Only OpenThreatData carries the ResourceData needed to build the detection event.
        if (!(localThreat instanceof OpenThreatData)) {
            LOGGER.warn("Received a local threat in AppFileThreatSynchronizer that is not OpenDbLesThreatData");
            return;
        }

        if (!this.threatFilter.isWarnableThreat(localThreat)) {
            LOGGER.getClass();
            return;
        }

        // The ACTIVE mark is the once-only guard; syncResolvedThreat checks and sets the same
        // mark, so a detection sent here is not repeated when the threat later resolves.
        if (this.threatDataStore.isSynced(localThreat.getThreatGuid(), SyncType.ACTIVE)) {
            LOGGER.getClass();
            return;
        }

        final ResourceData resourceData = ((OpenThreatData) localThreat).getResourceData();
        LOGGER.getClass();

        try {
            // Example: a uri that ThreatTypeDetector reports as an app threat gives
            // INSTALL_APP_SCAN; any other uri, such as a file, gives SINGLE_FILE_SCAN.
            ScanScope scope = ThreatTypeDetector.isAppThreat(resourceData.getUri()) ?
                                  ScanScope.INSTALL_APP_SCAN :
                                  ScanScope.SINGLE_FILE_SCAN;
            // The mark below is set only after the send returns; if composeAndSendDetectionEvent
            // throws, the catch skips the mark and the next sync tries again.
            this.securityEventComposer.composeAndSendDetectionEvent(resourceData, scope);

            // Mark the threat guid as already synced for detection
            this.threatDataStore.addSyncedThreat(localThreat.getThreatGuid(), SyncType.ACTIVE);
        } catch (Exception ex) {
            // Failures are logged and not rethrown, so the caller sees a normal return.
            LOGGER.error("Exception sending detection event for {}", resourceData.getUri());
        }
    }

    /**
     * Sends, for a warnable resolved local threat the server has no record of, a detection event
     * and then a REMOVE response, each at most once per guid. Unlike syncOpenThreat, composer
     * exceptions are not caught here; they reach the caller and leave that step unmarked for a
     * retry.
     */
    @Override
    public final void syncResolvedThreat(IThreatData localThreat, L4eThreat remoteThreat) {
        // Any server copy, open or closed, means the server already tracks this threat, so nothing
        // is sent.
        if (remoteThreat != null) {
            return;
        }

        if (!(localThreat instanceof ResolvedThreatData)) {
            LOGGER.error("Received a local threat in AppFileThreatSynchronizer that is not ResolvedDbLesThreatData");
            return;
        }

        if (!this.threatFilter.isWarnableThreat(localThreat)) {
            LOGGER.getClass();
            return;
        }

        final ResolvedThreatData resolvedThreatData = (ResolvedThreatData) localThreat;
        final ResolvedThreat resolvedThreat = resolvedThreatData.getResolvedThreat();
        final ResourceData resourceData = resolvedThreat.getResourceData();

        final String uri = resourceData.getUri();
        final ScanScope scope = ThreatTypeDetector.isAppThreat(uri)
                                    ? ScanScope.INSTALL_APP_SCAN
                                    : ScanScope.SINGLE_FILE_SCAN;
        final String packageName = ThreatTypeDetector.isAppThreat(uri)
                                       ? uri.replace("package://", "")
                                       : null;

        // A detection event and then a response event are sent; each is marked as synced
        // (ACTIVE and RESOLVED) so that neither is sent twice
        if (this.threatDataStore.isSynced(localThreat.getThreatGuid(), SyncType.ACTIVE)) {
            LOGGER.getClass();
        } else {
            // Runs before the response step, so a threat never marked ACTIVE gets its detection
            // event ahead of the REMOVE response.
            this.securityEventComposer.composeAndSendDetectionEvent(resolvedThreat, packageName, scope);
            this.threatDataStore.addSyncedThreat(localThreat.getThreatGuid(), SyncType.ACTIVE);
        }
        // The RESOLVED check is separate from the ACTIVE one, so a run where the detection was
        // already marked still sends a missing response.
        if (this.threatDataStore.isSynced(localThreat.getThreatGuid(), SyncType.RESOLVED)) {
            LOGGER.getClass();
            return;
        }

        // Reports removal with the resource's incident id, guid, uri and first assessment, timed
        // at the local resolution time rather than now.
        this.securityEventComposer.composeAndSendResponseEvent(resourceData.getIncidentId(),
                                                               resourceData.getGuid(),
                                                               ResponseKind.REMOVE,
                                                               resourceData.getUri(),
                                                               packageName,
                                                               resourceData.getFirstAssessment(),
                                                               resolvedThreat.getResolvedAt());
        // Same RESOLVED mark that syncRemoteThreat checks for this guid, so that method does not
        // send a second REMOVE.
        this.threatDataStore.addSyncedThreat(localThreat.getThreatGuid(), SyncType.RESOLVED);
        LOGGER.getClass();
    }

    /**
     * Sync an open server threat.
     *
     * If a matching local open threat exists and its action differs, the server action is stored
     * in the SecurityDB. Otherwise a remove response event is sent once for the server threat.
     *
     * @param localThreat  - the threat as we see it locally, may be null
     * @param remoteThreat - the threat as the server reports it
     */
    @Override
    public final void syncRemoteThreat(IThreatData localThreat, L4eThreat remoteThreat) {
        // remoteThreat must be non-null here; closed server threats need no action from this side.
        if (!remoteThreat.isOpen()) {
            return;
        }

        // A local threat counts only if it is open and has the same guid; a resolved local threat
        // or a different guid falls to the else branch.
        final boolean isLocalOpenThreat = localThreat != null &&
                localThreat instanceof OpenThreatData &&
                localThreat.getThreatGuid().equals(remoteThreat.getThreatGuid());

        if (isLocalOpenThreat) {
            if (!hasActionChanged(localThreat, remoteThreat)) {
                return;
            }

            // Example: server action number 2 against local 1 stores 2; the resource is rewritten
            // in SecurityDB and its active threat entry refreshed from the same object.
            final int remoteAction = remoteThreat.getActionType().getNumberVal();
            final SecurityDB appSecurityDB = SecurityDB.getInstance();
            final ResourceData resourceData = ((OpenThreatData) localThreat).getResourceData();
            resourceData.setDetectionAction(remoteAction);
            appSecurityDB.replaceResourceData(resourceData);
            appSecurityDB.updateActiveThreatData(resourceData);
            LOGGER.getClass();
        } else {
            // Guards the once-only REMOVE response with the RESOLVED mark that syncResolvedThreat
            // also sets.
            if (this.threatDataStore.isSynced(remoteThreat.getThreatGuid(), SyncType.RESOLVED)) {
                LOGGER.getClass();
                return;
            }

            LOGGER.getClass();
            // No local resource exists here, so the response is built from the server threat's id,
            // guid, path and package, with no first assessment and the current time.
            this.securityEventComposer.composeAndSendResponseEvent(remoteThreat.getThreatId(),
                                                                   remoteThreat.getThreatGuid(),
                                                                   ResponseKind.REMOVE,
                                                                   remoteThreat.getFileSystemPath(),
                                                                   remoteThreat.getPackageName(),
                                                                   null,
                                                                   new Date());
            this.threatDataStore.addSyncedThreat(remoteThreat.getThreatGuid(), SyncType.RESOLVED);
        }
    }

    /**
     * @return Whether the IThreatData object refers to a SecurityDb threat
     */
    @Override
    public final boolean matchesLocalThreat(IThreatData threatData) {
        // Routes local threats by uri: only those ThreatTypeDetector recognises as SecurityDB
        // threats reach this synchronizer.
        return ThreatTypeDetector.isSecurityDbThreat(threatData.getUri());
    }

    /*
     * The action has changed if the action from remoteThreat is not the same as the local one
     */
    @Override
    public final boolean hasActionChanged(IThreatData localThreat,
                                          L4eThreat remoteThreat) {
        // Compares numeric action codes; example: remote value 3 and local 3 give false, so
        // syncRemoteThreat returns without writing.
        final int remoteAction = remoteThreat.getActionType().getNumberVal();
        final int localAction = localThreat.getActionType();
        return remoteAction != localAction;
    }

    /**
     * Example: type "File" with classification "sideloaded_app" is rejected, while "File" with a
     * null classification is accepted.
     */
    @Override
    public final boolean matchesRemoteThreat(L4eThreat threat) {
        final String type = threat.getType();
        final String lesClassification = threat.getLesClassification();

        // A null type is rejected before lower-casing; Locale.US keeps the comparison independent
        // of the device locale.
        if (type == null
            || !appFileTypes.contains(type.toLowerCase(Locale.US))) {
            return false;
        }

        // Exclude blacklisted and sideloaded app classifications. lesClassification = null will
        // not fail the logic below
        return lesClassification == null || !blacklistedClassifications.contains(lesClassification);
    }
}
