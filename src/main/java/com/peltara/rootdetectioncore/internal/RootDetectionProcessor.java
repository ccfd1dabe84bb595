/*
 * Tracks root detection results per assessment and category in a lock-guarded store, and turns
 * them into firmware events, local OS threats and status callbacks. A subclass calls
 * processDetection when a signal is found. It looks up the assessment's policy response, clears
 * stored entries when that response no longer alerts or monitors, and otherwise stores a new entry
 * and sends an AnomalousFirmwareEvent unless an entry with the same response and context already
 * exists. resolveDetections deletes entries whose assessments the store reports as resolved, and
 * sends a NormalizedFirmwareEvent once an assessment has no entries left. publishStatus reads the
 * same store to report per-category and aggregate security to the listener, and each direct DAO
 * read first checks that the current thread holds database.lock, only logging a warning if it does
 * not.
 */
package com.peltara.rootdetectioncore.internal;

import com.peltara.androidcommons.log.HandledLogEntry;
import com.peltara.androidcommons.util.DateUtils;
import com.peltara.androidcommons.util.UuidUtils;
import com.peltara.bluffdale.enums.AnomalousFirmwareClassification;
import com.peltara.bluffdale.enums.AnomalousFirmwareSignal;
import com.peltara.bluffdale.enums.Response;
import com.peltara.bluffdale.messages.security.AnomalousFirmwareEvent;
import com.peltara.bluffdale.messages.security.NormalizedFirmwareEvent;
import com.peltara.change.events.threat.Classification;
import com.peltara.commonplatform.Components;
import com.peltara.metronclient.MetronEventSender;
import com.peltara.policymanager.PolicyManager;
import com.peltara.policymanager.PolicyManagerProvider;
import com.peltara.rootdetectioncore.RootDetectionComponent;
import com.peltara.rootdetectioncore.RootDetectionConfigProvider;
import com.peltara.rootdetectioncore.RootDetectionStatus;
import com.peltara.rootdetectioncore.internal.db.RootDetectionEntry;
import com.peltara.rootdetectioncore.internal.db.RootDetectionStore;
import com.peltara.rootdetectioncore.internal.manifestdetection.ondevice.ManifestStore;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.ResponseKind;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.threatcore.IThreatData;
import com.peltara.threatcore.IThreatDataStore;
import com.peltara.threatcore.L4eThreat;
import com.peltara.threatcore.ThreatCoreComponent;
import com.peltara.threatcore.ThreatLoader;
import com.peltara.threatcore.localdetection.LocalDetectionPreconditions;
import com.peltara.threatcore.model.OsThreatData;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Handles all of the detection logic and state tracking for each root detection category
 * implemented in rootdetectioncore. State tracking stops assessments that have already
 * completed processing from generating duplicate events.
 */
public abstract class RootDetectionProcessor {
    public static final Logger LOGGER = LoggerFactory.getLogger(RootDetectionProcessor.class);
    public static final ResponseKind ALERT_RESPONSE = ResponseKind.ALERT;
    /**
     * Responses that keep an assessment's entries pending; processPendingEntries treats any other
     * response as resolved and clears them.
     */
    public static final HashSet<ResponseKind> ALERT_RESPONSES = new HashSet<ResponseKind>();
    static {
        ALERT_RESPONSES.add(ALERT_RESPONSE);
        ALERT_RESPONSES.add(ResponseKind.MONITOR);
    }

    public final UuidUtils uuidUtils;
    public final MetronEventSender metronEventSender;
    public final PolicyManager policyManager;
    public final PolicyManagerProvider policyManagerProvider;
    public final RootDetectionListenerWrapper callbacks;
    /**
     * When false, a MONITOR response counts as handled, so processDetection stores no entry and
     * sends no event for it.
     */
    public final boolean reportMonitorResponse;
    public final boolean generateLocalThreats;
    public final LocalDetectionPreconditions localDetectionPreconditions;
    public final ThreatLoader threatLoader;
    public final IThreatDataStore threatDataStore;
    public final RootDetectionConfigProvider.ClientDetectionType clientDetectionType;
    public final RootDetectionStore database;

    /**
     * The three config values and the preconditions are read once here into final fields, so this
     * instance keeps the values it saw at construction.
     */
    public RootDetectionProcessor(RootDetectionStore database,
                                    RootDetectionListenerWrapper callbacks,
                                    MetronEventSender metronEventSender,
                                    PolicyManager policyManager,
                                    PolicyManagerProvider policyManagerProvider,
                                    ThreatLoader threatLoader,
                                    IThreatDataStore threatDataStore,
                                    UuidUtils uuidUtils) {
        this.database = database;
        this.callbacks = callbacks;
        this.metronEventSender = metronEventSender;
        this.policyManager = policyManager;
        this.policyManagerProvider = policyManagerProvider;
        this.reportMonitorResponse = Components.from(RootDetectionComponent.class).rootDetectionConfigProvider().shouldReportMonitorResponse();
        this.generateLocalThreats = Components.from(RootDetectionComponent.class).rootDetectionConfigProvider().shouldEnableLocalThreatGeneration();
        this.localDetectionPreconditions = Components.from(ThreatCoreComponent.class).localDetectionPreconditions();
        this.threatLoader = threatLoader;
        this.threatDataStore = threatDataStore;
        this.uuidUtils = uuidUtils;
        this.clientDetectionType = Components.from(RootDetectionComponent.class).rootDetectionConfigProvider().getClientDetectionType();
    }

    public final void publishStatus(Long assessmentId, RootDetectionStatus.Category category, List<String> manufacturerNames) {
        try {
            database.lock.lock();
            boolean secure = true;
            // A null id leaves the category secure. Id 0 counts as ALERT, and an id with no
            // assessment in policy stays NO_ASSESSMENT, which is secure.
            if (assessmentId != null) {
                ResponseKind response = ResponseKind.NO_ASSESSMENT;
                if (assessmentId != 0) {
                    Assessment assessment = policyManager.getAssessmentById(assessmentId);
                    if (assessment == null) {
                        LOGGER.error("[root-detection] No assessment for assessmentId={}", assessmentId);
                    }
                    else {
                        response = assessment.getResponse();
                    }
                } else {
                    response = ResponseKind.ALERT;
                }
                // Only ALERT marks the category insecure; a MONITOR response still reports secure.
                if (ALERT_RESPONSE.equals(response)) {
                    secure = false;
                }
            }

            RootDetectionStatus.Builder status = RootDetectionStatus.builder()
                    .category(category)
                    .results(manufacturerNames)
                    .secure(secure);
            if (!database.lock.isHeldByCurrentThread()) {
                RootDetectionStore.LOGGER.warn("[root-detection] missing read lock while accessing the root detection DB",
                        new HandledLogEntry());
            }
            // The aggregate is secure only when countExcept(MONITOR) returns zero, so entries
            // stored under MONITOR alone don't make it insecure.
            status = status.aggregateSecure(database.db.dao().countExcept(ResponseKind.MONITOR) == 0);
            if (!database.lock.isHeldByCurrentThread()) {
                RootDetectionStore.LOGGER.warn("[root-detection] missing read lock while accessing the root detection DB",
                        new HandledLogEntry());
            }
            status = status.firmwareClassification(database.db.dao().getClassification(ResponseKind.MONITOR));
            if (assessmentId != null) {
                status.assessmentId(assessmentId);
            }

            // An insecure status carries the stored entry's guid and detection time. If no entry
            // exists for this id and category, the resulting exception is caught below and no
            // status is published.
            if (!secure) {
                if (!database.lock.isHeldByCurrentThread()) {
                    RootDetectionStore.LOGGER.warn("[root-detection] missing read lock while accessing the root detection DB",
                            new HandledLogEntry());
                }
                RootDetectionEntry entry = database.db.dao().getEntry(assessmentId, category);
                status.guid(entry.guid)
                        .detectedAt(entry.detectedAt);
            }

            LOGGER.debug("[root-detection] publishing callback -> {}", status);
            callbacks.getListener().onPublish(status.build());
        } catch (Exception ex) {
            LOGGER.warn("[root-detection] generateCallbacks failed for category: " +
                    category +
                    ", with: " + ex.getMessage(), ex);
        } finally {
            database.lock.unlock();
        }
    }

    /**
     * Returns true when the stored entry for this id and category has the same response kind and,
     * for PROP_SCAN_DETECTION only, the same service names in any order. Stored [a, b] matches new
     * [b, a] but not [a, c]. Other categories compare only presence and response. The caller is
     * expected to hold database.lock.
     */
    public final boolean hasSameContext(long assessmentId,
                                     ResponseKind assessmentResponse,
                                     RootDetectionStatus.Category category,
                                     AnomalousFirmwareEvent.Context context) {
        if (!database.lock.isHeldByCurrentThread()) {
            RootDetectionStore.LOGGER.warn("[root-detection] missing read lock while accessing the root detection DB",
                    new HandledLogEntry());
        }
        RootDetectionEntry existingEntry = database.db.dao().getEntry(assessmentId, category);
        return existingEntry != null &&
                assessmentResponse.equals(existingEntry.responseKind) &&
                (category == RootDetectionStatus.Category.PROP_SCAN_DETECTION ?
                        (existingEntry.context.props_scan.service_names.size() == context.props_scan.service_names.size() &&
                                existingEntry.context.props_scan.service_names.containsAll(context.props_scan.service_names)) :
                        true);
    }

    /**
     * Decides whether processDetection should stop. For a response outside ALERT_RESPONSES, such
     * as IGNORE or NO_ASSESSMENT, every stored entry of the assessment is deleted and true is
     * returned. MONITOR without reportMonitorResponse returns true and leaves the entries alone.
     * Any other case returns false, meaning a detection should be recorded.
     */
    public final boolean processPendingEntries(ResponseKind response, List<RootDetectionEntry> entries) {
        boolean processed = false;
        if (!ALERT_RESPONSES.contains(response)){
            if (!entries.isEmpty()) {
                for (RootDetectionEntry entry : entries) {
                    // Only one NormalizedFirmwareEvent is sent, carrying the first entry's guid,
                    // because createEntry gives all entries of an assessment the same guid.
                    if (!processed){
                        processed = true;

                        NormalizedFirmwareEvent event = new NormalizedFirmwareEvent.Builder()
                                .event_id(0L)
                                .event_guid(entry.guid)
                                .timestamp(DateUtils.dateToServerIso8601(new Date()))
                                .build();
                        LOGGER.debug("[root-detection] resolving firmware event with guid: {}", entry.guid);
                        metronEventSender.send(event);
                    }
                    try {
                        // This lock is taken again while processDetection already holds it, so the
                        // call relies on the lock being reentrant.
                        database.lock.lock();
                        database.db.dao().delete(entry);
                    } finally {
                        database.lock.unlock();
                    }
                }
            }
            // Returns true even when nothing was stored, so a non-alerting response never records
            // a new detection.
            return true;
        } else if (response == ResponseKind.MONITOR && !reportMonitorResponse) {
            return true;
        }
        return false;
    }

    /**
     * Holds database.lock across the lookup, duplicate check and store, so these steps run as one
     * sequence for the calling thread.
     */
    public final void processDetection(long assessmentId,
                                    RootDetectionStatus.Category category,
                                    AnomalousFirmwareSignal signal,
                                    AnomalousFirmwareEvent.Context context,
                                    AnomalousFirmwareClassification classification) {
        try {
            database.lock.lock();
            if (!database.lock.isHeldByCurrentThread()) {
                RootDetectionStore.LOGGER.warn("[root-detection] missing read lock while accessing the root detection DB",
                        new HandledLogEntry());
            }
            // Entries for the assessment across all categories; they supply the shared guid for a
            // new entry and are what processPendingEntries clears.
            List<RootDetectionEntry> entries = database.db.dao().getEntries(assessmentId);
            ResponseKind response = ResponseKind.NO_ASSESSMENT;
            // Id 0 is always treated as ALERT. A nonzero id with no assessment in policy stays
            // NO_ASSESSMENT, which processPendingEntries then treats as resolved.
            if (assessmentId != 0){
                Assessment assessment = policyManager.getAssessmentById(assessmentId);
                if (assessment == null) {
                    LOGGER.error("[root-detection] No assessment for assessmentId={}", assessmentId);
                }
                else {
                    response = assessment.getResponse();
                }
            } else {
                response = ResponseKind.ALERT;
            }

            boolean processed = processPendingEntries(response, entries);
            if (processed) {
                LOGGER.debug("[root-detection] assessment with id {} already processed", assessmentId);
            } else if (!hasSameContext(assessmentId, response, category, context)){
                RootDetectionEntry entry = createEntry(assessmentId, response, category, entries, context, classification);
                database.store(entry);

                LOGGER.debug("[root-detection] preconditions met: {}", localDetectionPreconditions.arePreconditionsMet());
                if (generateLocalThreats && localDetectionPreconditions.arePreconditionsMet()) {
                    addOsThreat(entry);
                }

                // In HYBRID mode a ManifestStore stores the entry and may add the local threat but
                // sends no firmware event. The return still runs the finally block that unlocks.
                if (clientDetectionType == RootDetectionConfigProvider.ClientDetectionType.HYBRID &&
                        this instanceof ManifestStore) return;
                sendFirmwareEvent(entry, signal, context, classification);
            } else {
                LOGGER.debug("[root-detection] assessment with id {} already detected", assessmentId);
            }
        } catch (Exception ex) {
            LOGGER.warn("[root-detection] process failed for category: " +
                    category +
                    ", with: " + ex.getMessage(), ex);
        } finally {
            database.lock.unlock();
        }
    }

    /**
     * A ManifestStore in HYBRID mode skips resolution entirely and keeps its entries. Otherwise,
     * each assessment id that the store reports as resolved for this category, given the active
     * ids, is passed to resolveEntry while the lock is held.
     */
    public final void resolveDetections(RootDetectionStatus.Category category, Set<Long> activeAssessmentIds) {
        if (clientDetectionType == RootDetectionConfigProvider.ClientDetectionType.HYBRID &&
                this instanceof ManifestStore) {
            LOGGER.debug("[root-detection] at least one cloud detection result available, skipping resolveDetections");
        } else {
            try {
                database.lock.lock();
                HashSet<Long> resolvedAssessments = database.getResolvedAssessments(category, activeAssessmentIds);
                for (Long resolvedAssessment : resolvedAssessments) {
                    resolveEntry(resolvedAssessment, category);
                }
            } catch (Exception ex) {
                LOGGER.warn("[root-detection] resolve failed for category: " + category +
                        ", with: " + ex.getMessage(), ex);
            } finally {
                database.lock.unlock();
            }
        }
    }

    /**
     * A resolution event is sent only when the deleted entry was the assessment's last one in any
     * category. If assessment 7 has entries in two categories, resolving the first sends nothing,
     * and resolving the second sends the event with their shared guid.
     */
    public final void resolveEntry(long assessmentId, RootDetectionStatus.Category category) {
        LOGGER.debug("[root-detection] resolved assessment with id {}", assessmentId);

        if (!database.lock.isHeldByCurrentThread()) {
            RootDetectionStore.LOGGER.warn("[root-detection] missing read lock while accessing the root detection DB",
                    new HandledLogEntry());
        }
        // Read before the delete so that its guid is still available for the event below.
        RootDetectionEntry entry = database.db.dao().getEntry(assessmentId, category);
        try {
            // Nested inside the lock held by resolveDetections. When resolveEntry is called
            // without that lock, the read above only logs a warning.
            database.lock.lock();
            database.db.dao().delete(entry);
        } finally {
            database.lock.unlock();
        }
        if (!database.lock.isHeldByCurrentThread()) {
            RootDetectionStore.LOGGER.warn("[root-detection] missing read lock while accessing the root detection DB",
                    new HandledLogEntry());
        }
        if (database.db.dao().getEntries(assessmentId).isEmpty()) {
            NormalizedFirmwareEvent event = new NormalizedFirmwareEvent.Builder()
                    .event_id(0L)
                    .event_guid(entry.guid)
                    .timestamp(DateUtils.dateToServerIso8601(new Date()))
                    .build();
            LOGGER.debug("[root-detection] resolving firmware event with guid: {}", entry.guid);
            metronEventSender.send(event);
        }
    }

    /**
     * Builds the entry but does not store it; detectedAt is the wall-clock time in milliseconds at
     * build time.
     */
    public static RootDetectionEntry createEntry(long assessmentId,
                                                  ResponseKind responseKind,
                                                  RootDetectionStatus.Category category,
                                                  List<RootDetectionEntry> entries,
                                                  AnomalousFirmwareEvent.Context context,
                                                  AnomalousFirmwareClassification classification) {
        LOGGER.debug("[root-detection] publishing firmware event for assessmentId={}", assessmentId);
        RootDetectionEntry entry = new RootDetectionEntry();
        entry.category = category;
        entry.assessmentId = assessmentId;
        // Entries of the same assessment share one guid
        entry.guid = entries.isEmpty() ? UUID.randomUUID().toString() : entries.get(0).guid;
        entry.detectedAt = System.currentTimeMillis();
        entry.responseKind = responseKind;
        entry.classification = classification;
        entry.context = context;
        return entry;
    }

    /**
     * Sends one event per detection, with a single signal and signal_count 1. It carries the
     * entry's guid, which is the same guid later sent in a NormalizedFirmwareEvent when the
     * assessment resolves.
     */
    public final void sendFirmwareEvent(RootDetectionEntry entry,
                                      AnomalousFirmwareSignal signal,
                                      AnomalousFirmwareEvent.Context context,
                                      AnomalousFirmwareClassification classification) {
        AnomalousFirmwareEvent.Builder event = new AnomalousFirmwareEvent.Builder()
                .detected_signals(Collections.singletonList(signal))
                .signal_count(1L)
                .context(context)
                .event_classification(classification)
                .event_id(0L)
                .event_guid(entry.guid);
        // For id 0, which processDetection treats as ALERT, assessment_id is left unset.
        if (entry.assessmentId != 0){
            event.assessment_id(entry.assessmentId);
        }

        // Maps the policy response onto the client response. REMOVE and UPDATE are logged as
        // invalid for root detection but still passed through, and any other kind, such as
        // NO_ASSESSMENT or IGNORE, becomes NO_ACTION.
        Response clientResponse = Response.NO_ACTION;
        if (entry.responseKind == ResponseKind.ALERT) {
            clientResponse = Response.ALERT;
        } else if (entry.responseKind == ResponseKind.MONITOR) {
            clientResponse = Response.MONITOR;
        } else if (entry.responseKind ==  ResponseKind.REMOVE) {
            LOGGER.warn("[root-detection] Invalid ResponseKind => {} for root detection.", entry.responseKind.getName());
            clientResponse = Response.REMOVE;
        } else if (entry.responseKind ==  ResponseKind.UPDATE) {
            LOGGER.warn("[root-detection] Invalid ResponseKind => {} for root detection.", entry.responseKind.getName());
            clientResponse = Response.UPDATE;
        }
        event.client_response(clientResponse);

        event.client_policy_version(policyManagerProvider.getSecurityV3PolicyVersion())
                .timestamp(DateUtils.dateToServerIso8601(new Date()));
        AnomalousFirmwareEvent firmwareEvent = event.build();
        LOGGER.debug("[root-detection] publishing firmware event, classification: {} guid: {} assessmentId = {}", classification.name(), entry.guid, entry.assessmentId);

        metronEventSender.send(firmwareEvent);
    }

    /**
     * Adds at most one active local OS threat per classification. JAILBREAK maps to
     * ROOT_JAILBREAK, ACCESS_CONTROL_VIOLATION maps to itself, and every other value maps to
     * UNKNOWN. If an active OS threat already has that classification, nothing is added and the
     * listener is not notified.
     */
    public final void addOsThreat(RootDetectionEntry entry){
        List<IThreatData> activeOsThreats = threatLoader.getActiveThreatsOfType(IThreatData.DBThreatCategory.OS);

        Classification classification;
        switch (entry.classification){
            case JAILBREAK:
                classification = Classification.ROOT_JAILBREAK;
                break;
            case ACCESS_CONTROL_VIOLATION:
                classification = Classification.ACCESS_CONTROL_VIOLATION;
                break;
            default:
                classification = Classification.UNKNOWN;
                break;
        }

        boolean isPresent = false;
        for (IThreatData threatData : activeOsThreats) {
            // Each active OS threat is cast to OsThreatData and compared only by classification.
            if (((OsThreatData)threatData).getClassification() == classification){
                isPresent = true;
            }
        }
        if (!isPresent){
            OsThreatData threatData = new OsThreatData(
                    classification.name(),
                    new Date(System.currentTimeMillis()),
                    false,
                    null,
                    null,
                    uuidUtils.getRandomUuid(),
                    classification.name(),
                    L4eThreat.ActionType.NOTIFY.getNumberVal(),
                    IThreatData.DetectionScope.LOCAL.getValue(),
                    "high"
            );
            LOGGER.debug("[root-detection] adding local threat {} to map", threatData.getName());
            // The new threat is stored first and then reported to the listener as a state change.
            threatDataStore.addOsThreat(threatData);
            callbacks.getListener().onThreatStateChange(threatData);
        }
    }
}
