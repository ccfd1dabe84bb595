/*
 * Turns PID scan results into threat detections and status updates, on top of
 * RootDetectionProcessor. The secondary constructor gets every collaborator from the context and
 * the component registry, so callers only need a Context. publishDetection clears the PID scan
 * category when it gets no result. Otherwise it builds an anomalous-firmware event context holding
 * both result parts, processes it as a jailbreak-classified PROC_PID_SCAN detection under the
 * given id, and then publishes a status listing the second part.
 */
package com.peltara.rootdetectioncore.internal.pidscandetection

import android.content.Context
import com.peltara.androidcommons.util.UuidUtils
import com.peltara.bluffdale.enums.AnomalousFirmwareClassification
import com.peltara.bluffdale.enums.AnomalousFirmwareSignal
import com.peltara.bluffdale.messages.security.AnomalousFirmwareEvent
import com.peltara.bluffdale.messages.security.ProcPidScan
import com.peltara.commonplatform.Components
import com.peltara.metronclient.MetronEventSender
import com.peltara.metronclient.MetronSenderComponent
import com.peltara.policymanager.PolicyManager
import com.peltara.policymanager.PolicyManagerComponent
import com.peltara.policymanager.PolicyManagerProvider
import com.peltara.rootdetectioncore.RootDetectionStatus.Category
import com.peltara.rootdetectioncore.internal.RootDetectionListenerWrapper
import com.peltara.rootdetectioncore.internal.RootDetectionProcessor
import com.peltara.rootdetectioncore.internal.db.RootDetectionStore
import com.peltara.shaded.slf4j.LoggerFactory
import com.peltara.threatcore.IThreatDataStore
import com.peltara.threatcore.ThreatDataStoreFactory
import com.peltara.threatcore.ThreatLoader

class PidScanMagiskDetectionPublisher(rootDetectionStore: RootDetectionStore,
                                      rootDetectionListenerWrapper: RootDetectionListenerWrapper,
                                      metronEventSender: MetronEventSender,
                                      policyManager: PolicyManager,
                                      policyManagerProvider: PolicyManagerProvider,
                                      threatLoader: ThreatLoader,
                                      threatDataStore: IThreatDataStore,
                                      uuidUtils: UuidUtils)
    : RootDetectionProcessor(rootDetectionStore, rootDetectionListenerWrapper,
metronEventSender, policyManager, policyManagerProvider, threatLoader, threatDataStore, uuidUtils) {

    /**
     * Each call builds a new listener wrapper, ThreatLoader and UuidUtils, while the store comes
     * from RootDetectionStore.getInstance.
     */
    constructor(context: Context) : this(RootDetectionStore.getInstance(context),
            RootDetectionListenerWrapper(),
            Components.from(MetronSenderComponent::class.java).metronEventSender(),
            Components.from(PolicyManagerComponent::class.java).policyManager(),
            Components.from(PolicyManagerComponent::class.java).policyManagerProvider(),
            ThreatLoader(context),
            ThreatDataStoreFactory(context).getThreatDataStore(),
            UuidUtils())

    /**
     * For the result ("a", "b|c") and id 7, the event carries ProcPidScan("a", "b|c") and the
     * status for id 7 lists "b|c". With a null result the id is ignored.
     */
    fun publishDetection(assessmentId: Long, pidScanResult: PidScanResult?) {

        // The full result, with both parts, is logged at debug level.
        logger.debug("publishDetection pidScanResult: $pidScanResult")

        // No result, remove detection.
        if(pidScanResult == null) {
            // On the clear path, resolving the category comes before publishing the status. This
            // matches the detection path, where processDetection runs before publishStatus.
            resolveDetections(Category.PID_SCAN_DETECTION, emptySet())
            // The status carries a null assessment id and no items, unlike the detection path,
            // which lists the second part.
            publishStatus(null, Category.PID_SCAN_DETECTION, emptyList<String>())
            // Returning here skips building the event context, which needs a non-null result.
            return
        }

        // Create event context.
        val eventContext = AnomalousFirmwareEvent.Context.Builder()
                       .proc_pid_scan(ProcPidScan(pidScanResult.first, pidScanResult.second))
                       .build()

        // Process detection.
        processDetection(
                assessmentId,
                Category.PID_SCAN_DETECTION,
                AnomalousFirmwareSignal.PROC_PID_SCAN,
                eventContext,
                AnomalousFirmwareClassification.JAILBREAK
        )

        // Publish detection status.
        publishStatus(assessmentId, Category.PID_SCAN_DETECTION, listOf(pidScanResult.second))
    }

    companion object {
        /**
         * One logger shared by all publisher instances.
         */
        private val logger = LoggerFactory.getLogger(PidScanMagiskDetectionPublisher::class.java)
    }
}
