/*
 * Turns one Zygisk scan outcome into root-detection state and status updates, using the processing
 * that RootDetectionProcessor supplies. The Context constructor takes the store, event sender,
 * policy manager parts, threat loader and threat store from platform components. It hands them to
 * the full constructor, which passes them unchanged to the base class. publishDetection is the
 * entry point: a null result clears the category, and a non-null one is processed as a detection
 * and then reported in status.
 */
package com.peltara.rootdetectioncore.internal.procmemscandetection

import android.content.Context
import com.peltara.androidcommons.util.UuidUtils
import com.peltara.bluffdale.enums.AnomalousFirmwareClassification
import com.peltara.bluffdale.enums.AnomalousFirmwareSignal
import com.peltara.bluffdale.messages.security.AnomalousFirmwareEvent
import com.peltara.bluffdale.messages.security.ProcMemScanZygisk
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

internal class ProcMemScanPublisher : RootDetectionProcessor {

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
    constructor(
        rootDetectionStore: RootDetectionStore,
        rootDetectionListenerWrapper: RootDetectionListenerWrapper,
        metronEventSender: MetronEventSender,
        policyManager: PolicyManager,
        policyManagerProvider: PolicyManagerProvider,
        threatLoader: ThreatLoader,
        threatDataStore: IThreatDataStore,
        uuidUtils: UuidUtils
    ) : super(
        rootDetectionStore,
        rootDetectionListenerWrapper,
        metronEventSender,
        policyManager,
        policyManagerProvider,
        threatLoader,
        threatDataStore,
        uuidUtils
    )

    /**
     * With a null result, assessmentId is ignored: the category is resolved with an empty set and
     * a status with no id and no contexts is published. Otherwise the raw scan text goes into an
     * event context and, with the id, the PROC_MEM_SCAN_ZYGISK signal and the JAILBREAK
     * classification, into processDetection. The same text is then published as the only status
     * entry. The scan task pairs 0 with null and a rule's id with a result.
     */
    fun publishDetection(assessmentId: Long, result: ZygiskScanResult?) {
        LOG.debug("response {} {}", assessmentId, result)
        if (result == null) {
            resolveDetections(RootDetectionStatus.Category.PROC_MEM_SCAN_DETECTION, emptySet())
            publishStatus(null, RootDetectionStatus.Category.PROC_MEM_SCAN_DETECTION, listOf())
            return
        }
        // The event context carries the whole decoded buffer held in resultContext, not only the
        // part that matched.
        val anomalousFirmwareContext = AnomalousFirmwareEvent.Context.Builder()
            .proc_mem_scan_zygisk(ProcMemScanZygisk(result.resultContext))
            .build()
        processDetection(
            assessmentId,
            RootDetectionStatus.Category.PROC_MEM_SCAN_DETECTION,
            AnomalousFirmwareSignal.PROC_MEM_SCAN_ZYGISK,
            anomalousFirmwareContext,
            AnomalousFirmwareClassification.JAILBREAK
        )
        // Status is published after processDetection, so it follows the stored detection rather
        // than preceding it.
        publishStatus(assessmentId, RootDetectionStatus.Category.PROC_MEM_SCAN_DETECTION, listOf(result.resultContext))
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(ProcMemScanPublisher::class.java)
    }
}
