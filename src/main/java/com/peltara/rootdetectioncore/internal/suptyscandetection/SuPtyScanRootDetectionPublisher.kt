/*
 * Turns a scan outcome into root-detection records and status updates for the
 * SU_PTY_SCAN_DETECTION category. It relies on the store, event sender, policy and threat
 * dependencies it passes to RootDetectionProcessor. A null result clears the category's detections
 * and publishes a status with no assessment id. A present result is recorded as a jailbreak-class
 * anomalous firmware signal and then published with its second part as the status detail.
 */
package com.peltara.rootdetectioncore.internal.suptyscandetection

import android.content.Context
import com.peltara.androidcommons.util.UuidUtils
import com.peltara.bluffdale.enums.AnomalousFirmwareClassification
import com.peltara.bluffdale.enums.AnomalousFirmwareSignal
import com.peltara.bluffdale.messages.security.AnomalousFirmwareEvent
import com.peltara.bluffdale.messages.security.SuPtyScan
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

class SuPtyScanRootDetectionPublisher(rootDetectionStore: RootDetectionStore, rootDetectionListenerWrapper: RootDetectionListenerWrapper, metronEventSender: MetronEventSender, policyManager: PolicyManager, policyManagerProvider: PolicyManagerProvider, threatLoader: ThreatLoader, threatDataStore: IThreatDataStore, uuidUtils: UuidUtils) :
    RootDetectionProcessor(
        rootDetectionStore,
        rootDetectionListenerWrapper,
        metronEventSender,
        policyManager,
        policyManagerProvider,
        threatLoader,
        threatDataStore,
        uuidUtils
    ){

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(SuPtyScanRootDetectionPublisher::class.java)
    }

    /**
     * Pulls the store singleton and the shared sender and policy objects from Components, and
     * builds new threat and UUID helpers for each publisher.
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
     * The investigator passes 0 together with a null result, so assessmentId only matters in the
     * non-null branch.
     */
    fun publish(assessmentId: Long, result:SuPtyScanResult?) {
        result.toString()
        if(result == null) {
            // Clearing the category's detections comes before the status is published, so the
            // empty status follows the resolve.
            resolveDetections(RootDetectionStatus.Category.SU_PTY_SCAN_DETECTION, setOf())
            publishStatus(null, RootDetectionStatus.Category.SU_PTY_SCAN_DETECTION, listOf())
        } else {
            // The two parts go into SuPtyScan in order: for "a|b|c" the scan holds "a" and "b|c".
            val context = AnomalousFirmwareEvent.Context.Builder()
                .su_pty_scan(
                    SuPtyScan(
                        result.first,
                        result.second
                    )
                ).build()
            // The built context carries both parts with the detection, under the SU_PTY_SCAN
            // signal and the JAILBREAK classification.
            processDetection(assessmentId, RootDetectionStatus.Category.SU_PTY_SCAN_DETECTION, AnomalousFirmwareSignal.SU_PTY_SCAN, context, AnomalousFirmwareClassification.JAILBREAK)
            // Only the second part goes into the status list; the first part is carried only by
            // the event context.
            publishStatus(assessmentId, RootDetectionStatus.Category.SU_PTY_SCAN_DETECTION, listOf(result.second))
        }
    }
}
