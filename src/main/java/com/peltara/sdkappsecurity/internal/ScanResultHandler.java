package com.peltara.sdkappsecurity.internal;

import android.content.Context;

import com.peltara.appssecurity.android.scan.ScannableApplication;
import com.peltara.appssecurity.db.SecurityDB;
import com.peltara.appssecurity.security.ResourceData;
import com.peltara.appssecurity.security.ScanScope;
import com.peltara.appssecurity.security.events.SecurityEventComposer;
import com.peltara.appssecurity.security.warning.Incident;
import com.peltara.sdkappsecurity.SdkAppSecurityStatus;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.ResponseKind;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reports app detections and resolutions to the app's listener and as security events.
 */
public class ScanResultHandler {
    public static final Logger logger = LoggerFactory.getLogger(ScanResultHandler.class);

    public final Context context;
    public final ThreatListenerHolder listenerHolder = new ThreatListenerHolder();
    public final SecurityEventComposer eventReporter = new SecurityEventComposer();
    /** Files found in the running full scan. */
    public final List<String> detectedFileNames = new CopyOnWriteArrayList<String>();

    public ScanResultHandler(Context context) {
        this.context = context;
    }

    /** A malicious app was found: the event is sent (once per incident) and the listener told. */
    public void handleAppDetection(Incident incident, ScanScope scanScope, boolean isDuplicated) {
        ResourceData resourceData = SecurityDB.getInstance().getResourceDataByURI(incident.getResource().getUri());
        if (resourceData == null) {
            logger.error("No stored threat for the detected app");
            return;
        }
        if (!isDuplicated) {
            eventReporter.composeAndSendDetectionEvent(incident, scanScope);
        }
        String signer = null;
        String path = null;
        String version = null;
        if (incident.getResource() instanceof ScannableApplication) {
            ScannableApplication application = (ScannableApplication) incident.getResource();
            signer = application.getSignatureSetHash();
            path = application.getApkPath();
            version = application.getVersion();
        }
        SdkAppSecurityStatus.App app = AppThreatTranslator.INSTANCE.resourceDataToMaliciousApp(resourceData, signer,
                path, version, null, isDuplicated);
        ThreatListenerHolder.ListenerWrapper wrapper;
        synchronized (listenerHolder) {
            wrapper = listenerHolder.getListenerWrapper();
        }
        wrapper.onMaliciousAppDetected(app);
    }

    /** A malicious app went away (removed or updated): the response event is sent and the listener told. */
    public void handleAppResolution(long incidentId, String incidentGuid, long resolvedAt, ResponseKind responseKind,
                                    ScannableApplication application, String previousURI, String originalName,
                                    Assessment assessment) {
        eventReporter.composeAndSendResponseEvent(incidentId, incidentGuid, responseKind, previousURI, originalName,
                assessment, new java.util.Date(resolvedAt));
        AppThreatTranslator translator = AppThreatTranslator.INSTANCE;
        SdkAppSecurityStatus.App app = new SdkAppSecurityStatusImpl.MaliciousAppImpl(
                previousURI.substring("app://".length()), originalName, previousURI, null,
                application == null ? null : application.getApkPath(), null,
                translator.getClassifications(Collections.singletonList(assessment)), incidentGuid, 0L, resolvedAt,
                translator.getSeverity(assessment), translator.getSdkResponseType(responseKind), true);
        ThreatListenerHolder.ListenerWrapper wrapper;
        synchronized (listenerHolder) {
            wrapper = listenerHolder.getListenerWrapper();
        }
        wrapper.listener.onMaliciousAppRemoved(app);
    }

    public void onScanFinished() {
        detectedFileNames.clear();
    }
}
