/*
 * Turns scan results into detection, response and scan-summary event messages and hands each built
 * message to the injected event sender, returning whatever the sender reports. The three
 * composeAndSendDetectionEvent overloads each gather identity fields (URI, hash, package, name)
 * from a different source: a resolved threat, stored resource data or an incident. All three then
 * pass through sendDetection, which adds assessments, ids, device data, timestamp, detection
 * source, heuristic and response before sending. Device GUID and client policy version are read
 * from the component graph on every send rather than held in a field. Classification and response
 * translation is delegated to SecurityEventEnumConverter, while severity bucketing is done inline.
 */
package com.peltara.appssecurity.security.events;

import android.content.pm.PackageManager;

import com.peltara.androidcommons.util.DateUtils;
import com.peltara.androidcommons.util.URIUtils;
import com.peltara.appssecurity.android.scan.ScanHeuristic;
import com.peltara.appssecurity.android.scan.ScannableApplication;
import com.peltara.appssecurity.security.AppsSecurityComponent;
import com.peltara.appssecurity.security.ResolvedThreat;
import com.peltara.appssecurity.security.ResourceData;
import com.peltara.appssecurity.security.ScanScope;
import com.peltara.appssecurity.security.warning.Incident;
import com.peltara.commonplatform.Components;
import com.peltara.javacommons.util.HashUtils;
import com.peltara.metronclient.MetronEventSender;
import com.peltara.metronclient.MetronSenderComponent;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.ScannerException;
import com.peltara.scan.file.BasicScannableFile;
import com.peltara.security.events.AssessmentMessage;
import com.peltara.security.events.ClassificationCount;
import com.peltara.security.events.DetectionEvent;
import com.peltara.security.events.ResponseEvent;
import com.peltara.security.events.ScanEvent;
import com.peltara.security.events.enums.Classification;
import com.peltara.security.events.enums.DetectionSource;
import com.peltara.security.events.enums.Heuristic;
import com.peltara.security.events.enums.Response;
import com.peltara.security.events.enums.Severity;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.ResponseKind;
import com.peltara.security.threatnet.kb.ThreatClassification;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * Class for composing protos and sending to metron.
 */
public class SecurityEventComposer {
    public static final Logger logger = LoggerFactory.getLogger(SecurityEventComposer.class);

    /**
     * Translates threat classifications and response kinds into event enums; its convert methods
     * are static, so calls through this field resolve to the same static methods.
     */
    public final SecurityEventEnumConverter enumConverter;

    /**
     * Destination for every built event; each send path returns this sender's send result
     * directly.
     */
    public final MetronEventSender eventSender;

    /**
     * No-arg constructor for callers outside injection: builds a fresh converter and pulls the
     * sender from the MetronSenderComponent registered in Components, so that component must be
     * reachable before construction.
     */
    public SecurityEventComposer() {
        this(new SecurityEventEnumConverter(), Components.from(MetronSenderComponent.class).metronEventSender());
    }

    /**
     * Injection entry point; both collaborators are stored exactly as given, with no null checks.
     */
    @Inject
    public SecurityEventComposer(final SecurityEventEnumConverter enumConverter,
                                 final MetronEventSender eventSender) {
        this.enumConverter = enumConverter;
        this.eventSender = eventSender;
    }

    /**
     * Starts a detection builder holding only identity fields; sendDetection adds the rest. Apps
     * contribute package name and label when not blank, their file hash, and the string form of
     * every signature hash. Plain files contribute only their hash, and a ScannerException while
     * hashing is logged and the hash left out. A null resource matches neither instanceof branch
     * and ends with an empty URI.
     */
    public static DetectionEvent.Builder buildDetectionEvent(final IScannableResource resource) {
        DetectionEvent.Builder event = new DetectionEvent.Builder();

        byte[] sig256HashBytes = null;
        if (resource instanceof ScannableApplication) {
            ScannableApplication scannableApp = (ScannableApplication) resource;
            String packageName = scannableApp.getPackageName();
            if (StringUtils.isNotBlank(packageName)) {
                event.package_name(packageName);
            }

            String label = scannableApp.getName();
            if (StringUtils.isNotBlank(label)) {
                event.name(label);
            }

            sig256HashBytes = scannableApp.getFileHash();
            byte[][] signatures = scannableApp.getSignatureHashes();
            List<String> sigs = new LinkedList<>();
            // Each signature byte array becomes one string entry via HashUtils, keeping the order
            // returned by getSignatureHashes; an app with no signatures yields an empty list.
            for (byte[] signature : signatures) {
                sigs.add(HashUtils.asString(signature));
            }
            event.signatures(sigs);
        } else if (resource instanceof BasicScannableFile) {
            BasicScannableFile f = (BasicScannableFile) resource;
            try {
                sig256HashBytes = f.getHash();
            } catch (ScannerException e) {
                logger.error("couldn't get file hash", e);
            }
        }
        // A null or zero-length hash is omitted instead of being sent as an empty string.
        if (sig256HashBytes != null && sig256HashBytes.length > 0) {
            event.hash(HashUtils.asString(sig256HashBytes));
        }

        // Defaults to empty so the uri field is set even when the resource is null.
        String uri = "";
        if (resource == null) {
            logger.error("Scannable resource is null, unable to get URI");
        } else {
            uri = resource.getUri();
        }

        event.uri(uri);

        return event;
    }

    /**
     * Compose and send a {@link DetectionEvent} to Metron.
     *
     * @return true if the detection was sent successfully
     */
    public final boolean sendDetection(final DetectionEvent.Builder detectionEvent,
                                       final long incidentId,
                                       final String guid,
                                       final ScanHeuristic scanHeuristic,
                                       final Date createdAt,
                                       final Assessment firstAssessment,
                                       final List<Assessment> assessments,
                                       final ScanScope scanScope) {
        // Adds the shared detection fields on top of whatever identity fields the caller already
        // set, then sends the built event.
        SecurityEventData securityEventData = Components.from(AppsSecurityComponent.class).securityEventData();

        // Add assessments
        List<AssessmentMessage> assessmentMessages = new LinkedList<>();
        // Each assessment becomes one message in list order; an empty list sends an empty
        // assessments field, and a null list would throw here.
        for (Assessment assessment : assessments) {
            AssessmentMessage.Builder assessmentMessage = new AssessmentMessage.Builder();
            assessmentMessage.assessment_id(assessment.getId());
            // Severity collapses into three buckets: at least HIGH gives HIGH_SEVERITY, at least
            // MODERATE gives MODERATE_SEVERITY, anything lower gives NONE_SEVERITY. The HIGH test
            // runs first, so a high value never lands in the moderate bucket.
            Assessment.Severity severity = new Assessment.Severity(assessment.getSeverity().getValue());
            assessmentMessage.severity(severity.atLeast(Assessment.Severity.HIGH) ? Severity.HIGH_SEVERITY
                    : severity.atLeast(Assessment.Severity.MODERATE) ? Severity.MODERATE_SEVERITY
                    : Severity.NONE_SEVERITY);
            assessmentMessage.classification(enumConverter.convert(assessment.getClassification()));
            assessmentMessage.response(enumConverter.convert(assessment.getResponse()));
            assessmentMessages.add(assessmentMessage.build());
        }
        detectionEvent.assessments(assessmentMessages);

        // Add event id
        detectionEvent.event_id(incidentId);

        // Add guid
        detectionEvent.event_guid(guid);

        // Add device_guid
        detectionEvent.device_guid(securityEventData.getDeviceGuid());

        // Add policy
        detectionEvent.client_policy_version(securityEventData.getClientPolicyVersion());

        // Derive the detection source from the scan scope
        DetectionSource detectionSource = null;
        // Scopes split into app-scan and file-scan sources. Any other scope is logged and leaves
        // detectionSource null, and the field is then skipped below. A null scanScope throws from
        // the switch itself.
        switch (scanScope) {
            case ALL_INSTALLED_APPS_SCHEDULED_SCAN:
            case ALL_INSTALLED_APPS_MANUAL_SCAN:
            case ALL_INSTALLED_APPS_OTA_SCAN:
            case SDK_AUTOMATIC_SCAN:
            case SDK_USER_INITIATED_SCAN:
            case INSTALL_APP_SCAN:
            case UPGRADE_APP_SCAN:
                detectionSource = DetectionSource.APP_SCAN_DETECTION;
                break;
            case INTERSTITIAL_SCAN:
            case SINGLE_FILE_SCAN:
            case ALL_FILES_SCAN:
                detectionSource = DetectionSource.FILE_SCAN_DETECTION;
                break;
            default:
                logger.error("Received unknown scanScope {}", scanScope);
        }

        // Add timestamp
        detectionEvent.timestamp(DateUtils.dateToServerIso8601(createdAt));

        // Add detection source
        if (detectionSource != null) {
            detectionEvent.detection_source(detectionSource);
        }

        // Add heuristic, mapped by the ScanHeuristic ordinal
        Heuristic heuristic;
        // Maps by ordinal position, not by constant, so the value sent depends on the declaration
        // order of ScanHeuristic. Ordinal 0 and any ordinal above 36 fall to
        // UNDEFINED_IN_CURRENT_CLIENT, and inserting or reordering ScanHeuristic constants shifts
        // every mapping after the change. For example, the constant at ordinal 10 is reported as
        // DEX. A null scanHeuristic throws on ordinal().
        switch (scanHeuristic.ordinal()) {
            case 1:
                heuristic = Heuristic.ABNORMAL_HEADER_SIZE;
                break;
            case 2:
                heuristic = Heuristic.ZIP_VALIDATION;
                break;
            case 3:
                heuristic = Heuristic.WHITELIST_HEURISTIC;
                break;
            case 4:
                heuristic = Heuristic.CLIENT_WHITELIST_HEURISTIC;
                break;
            case 5:
                heuristic = Heuristic.ABNORMAL_CLASS_INTERFACES;
                break;
            case 6:
                heuristic = Heuristic.ABNORMAL_TYPE_ORDER;
                break;
            case 7:
                heuristic = Heuristic.SIMPLE_SEQUENCE;
                break;
            case 8:
                heuristic = Heuristic.PACKAGE_SIGNER_EQUIVALENCE;
                break;
            case 9:
                heuristic = Heuristic.SIGNATURE_INTEGRITY_VALIDATION;
                break;
            case 10:
                heuristic = Heuristic.DEX;
                break;
            case 11:
                heuristic = Heuristic.ABNORMAL_LINK_SECTION;
                break;
            case 12:
                heuristic = Heuristic.ABNORMAL_TYPE_DESCRIPTOR;
                break;
            case 13:
                heuristic = Heuristic.SECURITY_DB;
                break;
            case 14:
                heuristic = Heuristic.DUPLICATE_PACKAGE_ENTRY;
                break;
            case 15:
                heuristic = Heuristic.LONG_LABEL;
                break;
            case 16:
                heuristic = Heuristic.APP_INTEL;
                break;
            case 17:
                heuristic = Heuristic.NON_CONTIGUOUS_SECTION;
                break;
            case 18:
                heuristic = Heuristic.ABNORMAL_ENDIAN_MAGIC;
                break;
            case 19:
                heuristic = Heuristic.ANDROID_TEST_SIGNATURE;
                break;
            case 20:
                heuristic = Heuristic.SIGNATURE_HEURISTIC;
                break;
            case 21:
                heuristic = Heuristic.ABNORMAL_STRING_SORT;
                break;
            case 22:
                heuristic = Heuristic.CONTAINS_PATTERN;
                break;
            case 23:
                heuristic = Heuristic.ABNORMAL_CLASS_PATH;
                break;
            case 24:
                heuristic = Heuristic.STRING_PRESENT;
                break;
            case 25:
                heuristic = Heuristic.CLASS_DEFINED;
                break;
            case 26:
                heuristic = Heuristic.STRING_MATCHES;
                break;
            case 27:
                heuristic = Heuristic.RESOURCE_SIGNATURE;
                break;
            case 28:
                heuristic = Heuristic.PACKAGE_NAME_HASH;
                break;
            case 29:
                heuristic = Heuristic.CLIENT_KNOWN_PACKAGE;
                break;
            case 30:
                heuristic = Heuristic.BASIC_KNOWN_FILE;
                break;
            case 31:
                heuristic = Heuristic.FILE_HASH;
                break;
            case 32:
                heuristic = Heuristic.SIGNER_HASH;
                break;
            case 33:
                heuristic = Heuristic.ISO_MEDIA_VALIDATION;
                break;
            case 34:
                heuristic = Heuristic.ID3_MEDIA_VALIDATION;
                break;
            case 35:
                heuristic = Heuristic.PACKAGE_VERSION;
                break;
            case 36:
                heuristic = Heuristic.CLIENT_PACKAGE_VERSION;
                break;
            default:
                heuristic = Heuristic.UNDEFINED_IN_CURRENT_CLIENT;
                break;
        }
        detectionEvent.heuristic(heuristic);

        // Add response
        Response response;
        // The top-level response comes only from firstAssessment, not from the assessments list; a
        // missing first assessment is logged and reported as NO_ASSESSMENT.
        if (firstAssessment == null) {
            logger.error("highestPriorityAssessment is null for guid [" + guid + "]");
            response = Response.NO_ASSESSMENT;
        } else {
            response = enumConverter.convert(firstAssessment.getResponse());
        }
        detectionEvent.response(response);

        // Nothing here retries or logs a failed send; the caller sees only the sender's boolean.
        return eventSender.send(detectionEvent.build());
    }


    /**
     * Compose and send a detection event for a resolved threat.
     */
    public boolean composeAndSendDetectionEvent(final ResolvedThreat resolvedThreat,
                                                final String packageName,
                                                final ScanScope scanScope) {
        // Builds identity fields straight from the threat's resource data instead of
        // buildDetectionEvent, so no signatures are attached. The caller's packageName is used
        // only when not blank; otherwise the field stays unset.
        DetectionEvent.Builder detectionEvent = new DetectionEvent.Builder();

        // Add scan result info
        ResourceData resourceData = resolvedThreat.getResourceData();
        String uri = resourceData.getUri();
        detectionEvent.uri(uri);
        detectionEvent.hash(resourceData.getFileHash());

        // Add the package name - use passed in package name, if available.
        if (StringUtils.isNotBlank(packageName)) {
            detectionEvent.package_name(packageName);
        }

        // Add name (which is the displayName for apps)
        if (URIUtils.isAppURI(uri) && resourceData.getDisplayName() != null) {
            detectionEvent.name(resourceData.getDisplayName());
        }

        ResourceData rd = resolvedThreat.getResourceData();

        // Ids, heuristic, timestamp and assessments all come from the same resource data as the
        // URI and hash.
        return sendDetection(detectionEvent, rd.getIncidentId(), rd.getGuid(), rd.getScanHeuristic(), rd.getCreatedAt(),
                rd.getFirstAssessment(), rd.getAssessments(), scanScope);

    }

    /**
     * Compose and send a {@link DetectionEvent} to Metron.
     *
     * @return true if the detection was sent successfully
     */
    public boolean composeAndSendDetectionEvent(final ResourceData resourceData,
                                                final ScanScope scanScope) throws PackageLookupException {
        try {
            // Lets the NameNotFoundException handler below compile.
            if (false) {
                throw (PackageManager.NameNotFoundException) null;
            }
            // Without a live scannable resource only the stored URI is sent as identity; otherwise
            // buildDetectionEvent derives package, label, hashes and signatures from the resource.
            IScannableResource scannableResource = resourceData.getScannableResource();
            DetectionEvent.Builder event;
            if (scannableResource == null) {
                event = new DetectionEvent.Builder();
                event.uri(resourceData.getUri());
            } else {
                event = buildDetectionEvent(scannableResource);
            }

            return sendDetection(event, resourceData.getIncidentId(), resourceData.getGuid(), resourceData.getScanHeuristic(), resourceData.getCreatedAt(),
                    resourceData.getFirstAssessment(), resourceData.getAssessments(), scanScope);
        } catch (PackageManager.NameNotFoundException e) {
            // A NameNotFoundException reaching here is rethrown wrapped in PackageLookupException,
            // the method's declared checked exception.
            throw new PackageLookupException(e);
        }
    }

    /**
     * Compose and send a {@link DetectionEvent} to Metron.
     *
     * @return true if the detection was sent successfully
     */
    public boolean composeAndSendDetectionEvent(final Incident incident,
                                                final ScanScope scanScope) {
        // Identity fields come from the incident's resource via buildDetectionEvent, and the
        // assessment list is the incident's full set from getAllAssessments.
        DetectionEvent.Builder event = buildDetectionEvent(incident.getResource());

        return sendDetection(event, incident.getIncidentId(), incident.getIncidentGuid(), incident.getScanHeuristic(), incident.getCreatedAt(),
                incident.getFirstAssessment(), incident.getAllAssessments(), scanScope);
    }

    /**
     * Compose and send a {@link ResponseEvent} to Metron.
     *
     * @return true if the response was sent successfully
     */
    public boolean composeAndSendResponseEvent(final long incidentId, final String incidentGuid, final ResponseKind threatNetResponse,
                                               final String uri, final String packageName, final Assessment highestPriorityAssessment, final Date createdAt) {
        // Response events carry the response kind, ids, timestamp and device data, plus at most
        // one assessment.
        SecurityEventData securityEventData = Components.from(AppsSecurityComponent.class).securityEventData();

        final ResponseEvent.Builder responseEvent = new ResponseEvent.Builder();
        responseEvent.response(enumConverter.convert(threatNetResponse));
        responseEvent.event_guid(incidentGuid);
        responseEvent.event_id(incidentId);
        responseEvent.timestamp(DateUtils.dateToServerIso8601(createdAt));
        responseEvent.device_guid(securityEventData.getDeviceGuid());
        responseEvent.client_policy_version(securityEventData.getClientPolicyVersion());

        // Blank package name and URI are left unset rather than sent empty.
        if (StringUtils.isNotBlank(packageName)) {
            responseEvent.package_name(packageName);
        }

        if (StringUtils.isNotBlank(uri)) {
            responseEvent.uri(uri);
        }

        // When present, the highest-priority assessment becomes the only assessment message, using
        // the same three-bucket severity mapping as sendDetection. Its response field is taken
        // from threatNetResponse, not from the assessment's own response.
        if (highestPriorityAssessment != null) {
            AssessmentMessage.Builder am = new AssessmentMessage.Builder();
            am.assessment_id(highestPriorityAssessment.getId());
            am.classification(enumConverter.convert(highestPriorityAssessment.getClassification()));
            Assessment.Severity severity = new Assessment.Severity(highestPriorityAssessment.getSeverity().getValue());
            am.severity(severity.atLeast(Assessment.Severity.HIGH) ? Severity.HIGH_SEVERITY
                    : severity.atLeast(Assessment.Severity.MODERATE) ? Severity.MODERATE_SEVERITY
                    : Severity.NONE_SEVERITY);
            am.response(enumConverter.convert(threatNetResponse));

            AssessmentMessage assessmentMessage = am.build();

            List<AssessmentMessage> assessments = new LinkedList<>();
            assessments.add(assessmentMessage);
            responseEvent.assessments(assessments);
        }

        return eventSender.send(responseEvent.build());
    }

    /**
     * Compose and send a {@link ScanEvent} to metron.
     *
     * @return true if the scan event was sent successfully
     */
    public boolean composeAndSendScanEvent(int totalItemsScanned,
                                           int totalItemsInfected,
                                           int totalItemsIgnored,
                                           ThreatClassification[] classificationsInfected,
                                           int[] countsInfected,
                                           final ScanScope scanScope) {
        // get the security event data manager
        SecurityEventData securityEventData = Components.from(AppsSecurityComponent.class).securityEventData();
        // Counts are widened from int to long for the event fields.
        ScanEvent.Builder scanEvent = new ScanEvent.Builder();
        scanEvent.count((long) totalItemsScanned);
        scanEvent.detected((long) totalItemsInfected);
        scanEvent.ignored((long) totalItemsIgnored);
        com.peltara.security.events.enums.ScanScope eventScanScope;
        // Translation relies on the event enum having a constant with the same name as the
        // app-side ScanScope. A name with no match throws IllegalArgumentException, which is
        // caught and reported as UNKNOWN_SCAN. A null scanScope instead throws
        // NullPointerException from name(), which is not caught.
        try {
            eventScanScope = com.peltara.security.events.enums.ScanScope.valueOf(scanScope.name());
        } catch (IllegalArgumentException e) {
            logger.error("Received unknown scanScope {}", scanScope);
            eventScanScope = com.peltara.security.events.enums.ScanScope.UNKNOWN_SCAN;
        }
        scanEvent.scan_scope(eventScanScope);
        scanEvent.device_guid(securityEventData.getDeviceGuid());
        scanEvent.client_policy_version(securityEventData.getClientPolicyVersion());

        // Pairs classificationsInfected[i] with countsInfected[i] by index. countsInfected must be
        // at least as long as classificationsInfected or the loop throws
        // ArrayIndexOutOfBoundsException, and any extra counts are ignored. For example,
        // classifications [A, B] with counts [3, 1] yield two entries, A=3 and B=1.
        final List<ClassificationCount> counts = new LinkedList<>();
        for (int i = 0; i < classificationsInfected.length; i++) {
            Classification classification = enumConverter.convert(classificationsInfected[i]);
            ClassificationCount.Builder cc = new ClassificationCount.Builder();
            cc.classification(classification);
            cc.count((long) countsInfected[i]);

            counts.add(cc.build());
        }
        // An empty classification list is left unset rather than sent as an empty field.
        if (!counts.isEmpty()) {
            scanEvent.classifications(counts);
        }

        return eventSender.send(scanEvent.build());
    }
}
