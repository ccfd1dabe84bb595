/*
 * Turns the outcome of one zygote-context scan into root-detection records. A null result clears
 * the category's open detections and publishes an empty status. A found line is wrapped into an
 * anomalous-firmware event context and passed to the inherited processDetection as a
 * jailbreak-class signal, then published as a status that carries that line. Storage, event
 * sending and policy handling all come from RootDetectionProcessor, so this subclass only chooses
 * the category, the signal and the payload.
 */
package com.peltara.rootdetectioncore.internal.procattrprevscandetection

import android.content.Context
import com.peltara.androidcommons.util.UuidUtils
import com.peltara.bluffdale.enums.AnomalousFirmwareClassification
import com.peltara.bluffdale.enums.AnomalousFirmwareSignal
import com.peltara.bluffdale.messages.security.AnomalousFirmwareEvent
import com.peltara.bluffdale.messages.security.ProcAttrPrevScanZygisk
import com.peltara.commonplatform.Components
import com.peltara.metronclient.MetronEventSender
import com.peltara.metronclient.MetronSenderComponent
import com.peltara.policymanager.PolicyManager
import com.peltara.policymanager.PolicyManagerComponent
import com.peltara.policymanager.PolicyManagerProvider
import com.peltara.rootdetectioncore.RootDetectionStatus
import com.peltara.rootdetectioncore.internal.RootDetectionListenerWrapper
import com.peltara.rootdetectioncore.internal.RootDetectionProcessor
import com.peltara.rootdetectioncore.internal.db.RootDetectionStore
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import com.peltara.threatcore.IThreatDataStore
import com.peltara.threatcore.ThreatDataStoreFactory
import com.peltara.threatcore.ThreatLoader

/**
 * The primary constructor hands all eight collaborators to the base class unchanged, so tests can
 * inject their own instances.
 */
internal class ProcAttrPrevScanDetectionPublisher(
    rootDetectionStore: RootDetectionStore,
    rootDetectionListenerWrapper: RootDetectionListenerWrapper,
    metronEventSender: MetronEventSender,
    policyManager: PolicyManager,
    policyManagerProvider: PolicyManagerProvider,
    threatLoader: ThreatLoader,
    threatDataStore: IThreatDataStore,
    uuidUtils: UuidUtils
) : RootDetectionProcessor(
    rootDetectionStore,
    rootDetectionListenerWrapper,
    metronEventSender,
    policyManager,
    policyManagerProvider,
    threatLoader,
    threatDataStore,
    uuidUtils
) {

    /**
     * The Context constructor fills each collaborator from the store singleton, component lookups
     * and new helper instances.
     */
    constructor(context: Context) : this(
        RootDetectionStore.getInstance(context),
        RootDetectionListenerWrapper(),
        Components.from(MetronSenderComponent::class.java).metronEventSender(),
        Components.from(PolicyManagerComponent::class.java).policyManager(),
        Components.from(PolicyManagerComponent::class.java).policyManagerProvider(),
        ThreatLoader(context),
        ThreatDataStoreFactory(context).threatDataStore,
        UuidUtils()
    )

    /**
     * ruleId only matters when detection is non-null, and the detector passes 0 together with
     * null.
     */
    fun publishDetection(ruleId: Long, detection: ZygoteProcessLine?) {
        LOGGER2.debug("[root-detection] Publishing detection: $detection")
        // With no detection, an empty set of current findings goes to resolveDetections and a
        // status with a null rule id and no lines is published, returning before any event is
        // built.
        if (detection == null) {
            val category = RootDetectionStatus.Category.PROC_ATTR_PREV_SCAN_DETECTION
            resolveDetections(category, emptySet())
            publishStatus(null, category, emptyList())
            return
        }

        // The event context carries only the raw matched line as evidence.
        val context = AnomalousFirmwareEvent.Context.Builder()
            .proc_attr_prev_scan_zygisk(
                ProcAttrPrevScanZygisk(detection.line)
            )
            .build()

        val category = RootDetectionStatus.Category.PROC_ATTR_PREV_SCAN_DETECTION
        processDetection(
            ruleId,
            category,
            AnomalousFirmwareSignal.PROC_ATTR_PREV_SCAN_ZYGISK,
            context,
            AnomalousFirmwareClassification.JAILBREAK
        )

        // The status published after processing holds the same line as its single evidence entry,
        // e.g. listOf(line).
        publishStatus(
            ruleId,
            category,
            listOf(detection.line)
        )
    }

    companion object {
        private val LOGGER2: Logger = LoggerFactory.getLogger(ProcAttrPrevScanDetectionPublisher::class.java)
    }
}
