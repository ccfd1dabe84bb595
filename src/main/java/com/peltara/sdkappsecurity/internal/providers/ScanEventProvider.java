/*
 * Receives scan callbacks and turns the ones the SDK exposes into handler and listener calls,
 * while most callbacks do nothing. Warnable threats are routed by URI: app URIs go to the
 * handler's app path, and other URIs are looked up in SecurityDB, translated into an SDK file,
 * reported as an event and passed to the current listener. Resolutions follow the same split and
 * end in a removed-file callback. Both full-scan completion and full-scan failure call
 * handler.onScanFinished. The handler's listenerHolder is shared with other code, and its lock is
 * held only while reading the current wrapper.
 */
package com.peltara.sdkappsecurity.internal.providers;

import com.peltara.androidcommons.util.URIUtils;
import com.peltara.appssecurity.android.scan.ScannableApplication;
import com.peltara.appssecurity.db.SecurityDB;
import com.peltara.appssecurity.providers.EventProvider;
import com.peltara.appssecurity.security.ResourceData;
import com.peltara.appssecurity.security.ScanScope;
import com.peltara.appssecurity.security.warning.Incident;
import com.peltara.scan.IScannableResource;
import com.peltara.sdkappsecurity.SdkAppSecurityStatus;
import com.peltara.sdkappsecurity.internal.AndroidSecurityController;
import com.peltara.sdkappsecurity.internal.AppThreatTranslator;
import com.peltara.sdkappsecurity.internal.ScanResultHandler;
import com.peltara.sdkappsecurity.internal.SdkAppSecurityStatusImpl;
import com.peltara.sdkappsecurity.internal.ThreatListenerHolder;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.ResponseKind;
import com.peltara.security.threatnet.kb.ThreatClassification;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Forwards scan events to the {@link ScanResultHandler}.
 */
public final class ScanEventProvider implements EventProvider {

    public static final Logger logger = LoggerFactory.getLogger(ScanEventProvider.class);

    /**
     * This is the target of every forwarded event. Its eventReporter, listenerHolder and
     * detectedFileNames are reached directly, so the handler must have them set before events
     * arrive.
     */
    public final ScanResultHandler handler;

    public ScanEventProvider(final ScanResultHandler handler) {
        this.handler = handler;
    }


    @Override
    public void onMonitorableThreatDetected(Incident incident, ScanScope scope,
            boolean isDuplicated) {
        //not implemented for monitor events
    }

    @Override
    public void onThreatDetectionRateLimitReached(IScannableResource javascriptResource) {
        //not implemented for threat rate events
    }

    @Override
    public void onFileMoved(String oldURI, String newURI) {
    }

    @Override
    public void onResourceScanned(IScannableResource resource) {
        //No client side events for individual resource scans
    }

    @Override
    public void onLookoutUpdated() {
        // No client side events for lookout update
    }

    @Override
    public void onWarnableThreatDetected(Incident incident, ScanScope scope,
            boolean isDuplicated) {
        // The resource URI decides the route: an app URI goes to the handler's app detection path,
        // and any other URI is treated as a file.
        if (URIUtils.isAppURI(incident.getResource().getUri())) {
            handler.handleAppDetection(incident, scope, isDuplicated);
        } else {
            IScannableResource resource = incident.getResource();
            SdkAppSecurityStatus.File file = null;
            // A lookup happens only when both the resource and its URI are non-null. Otherwise
            // file stays null and the incident is dropped without an event or a callback.
            if (resource != null && incident.getResource().getUri() != null) {
                String uri = incident.getResource().getUri();
                ResourceData resourceData = SecurityDB.getInstance().getResourceDataByURI(uri);
                // A URI with no stored ResourceData is only logged, so that incident produces no
                // event and no listener call.
                if (resourceData == null) {
                    AndroidSecurityController.LOG.error("Resource data with " + uri + " not found");
                } else {
                    file = AppThreatTranslator.INSTANCE.resourceDataToMaliciousFile(resourceData, null, isDuplicated);
                }
            }
            if (file != null) {
                // A duplicate incident still reaches the listener but does not send a second
                // detection event.
                if (!isDuplicated) {
                    handler.eventReporter.composeAndSendDetectionEvent(incident, scope);
                }
                ThreatListenerHolder holder = handler.listenerHolder;
                ThreatListenerHolder.ListenerWrapper wrapper;
                // Only the read of the current wrapper happens under the holder's lock. The
                // callback below runs after the lock is released, so listener code never runs
                // while the holder is locked.
                synchronized (holder) {
                    wrapper = holder.getListenerWrapper();
                }
                wrapper.onMaliciousFileDetected(file);
                // File names are collected only during full scans. Other scopes notify the
                // listener without recording the name.
                if (scope.isFullScan()) {
                    handler.detectedFileNames.add(file.getFileName());
                }
            }
        }
    }

    @Override
    public void onIncidentResolved(long incidentTimestamp, String incidentGuid,
            ResponseKind responseKind, IScannableResource resource,
            String previousURI, String originalName, Assessment assessment) {

        // Routing uses previousURI, not the resource. The app path casts the resource to
        // ScannableApplication, so app resolutions must carry that type.
        if (URIUtils.isAppURI(previousURI)) {
            handler.handleAppResolution(incidentTimestamp, incidentGuid,
                    System.currentTimeMillis(), responseKind, (ScannableApplication) resource,
                    previousURI, originalName, assessment);
        } else {
            // This one timestamp feeds both the response event's Date and the removed file's time,
            // so the two always match on this path.
            long currentTimeMillis = System.currentTimeMillis();
            handler.eventReporter.composeAndSendResponseEvent(incidentTimestamp, incidentGuid, responseKind,
                    previousURI, originalName, assessment, new Date(currentTimeMillis));
            AppThreatTranslator translator = AppThreatTranslator.INSTANCE;
            SdkAppSecurityStatus.ResponseKind sdkResponseType = translator.getSdkResponseType(responseKind);
            List<SdkAppSecurityStatus.Classification> classifications =
                    translator.getClassifications(Collections.singletonList(assessment));
            // The removed-file record is built only from the resolution arguments, with severity
            // NONE, because no ResourceData is read from SecurityDB on this path.
            SdkAppSecurityStatusImpl.MaliciousFileImpl removedFile = new SdkAppSecurityStatusImpl.MaliciousFileImpl(previousURI,
                    originalName, classifications, SdkAppSecurityStatus.Severity.NONE, incidentGuid, 0L,
                    currentTimeMillis, sdkResponseType, true);
            ThreatListenerHolder holder = handler.listenerHolder;
            ThreatListenerHolder.ListenerWrapper wrapper;
            synchronized (holder) {
                wrapper = holder.getListenerWrapper();
            }
            // Detection calls the wrapper, but removal calls the wrapped listener directly.
            wrapper.listener.onMaliciousFileRemoved(removedFile);
        }
    }

    @Override
    public void onIgnorableAppThreatDetected(Incident incident, ScanScope scanScope) {
        //ignored threats are not exposed on the SDK
    }

    @Override
    public void onScanThreadFinished() {
    }

    @Override
    public void onFullScan(int threatsDetected, int resourcesScanned, int failedResources,
            ThreatClassification[] classifications, int[] counts, ScanScope scanScope) {
        // The counts, classifications and scope are not used here; only the fact that the scan
        // completed is passed on.
        handler.onScanFinished();
    }

    @Override
    public void onFullScanFailed(int appsFailed, int filesFailed, int totalApps, ThreatClassification[] categories, int[] counts,
            ScanScope scanScope, Throwable cause) {
        // A failed scan is logged with its cause and then ends the same way as a successful one,
        // so the handler's finish step runs in both cases.
        ScanResultHandler.logger.warn("Scan failed", cause);
        handler.onScanFinished();
    }

}
