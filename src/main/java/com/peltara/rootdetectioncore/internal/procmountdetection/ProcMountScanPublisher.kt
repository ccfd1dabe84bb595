/*
 * Turns a proc mount scan outcome into root detection state through the inherited
 * RootDetectionProcessor methods. A null result resolves the PROC_MOUNT_SCAN_KERNEL_SU category
 * with an empty set and publishes a status with a null assessment and no paths. A non-null result
 * wraps the mount path in an AnomalousFirmwareEvent context and passes it to processDetection as a
 * JAILBREAK classification. It then publishes a status carrying the assessment id and that one
 * path. The assessmentId argument is not read on the null branch, so callers pass zero there.
 */
package com.peltara.rootdetectioncore.internal.procmountdetection

import android.content.Context
import com.peltara.androidcommons.util.UuidUtils
import com.peltara.bluffdale.enums.AnomalousFirmwareClassification
import com.peltara.bluffdale.enums.AnomalousFirmwareSignal
import com.peltara.bluffdale.messages.security.AnomalousFirmwareEvent
import com.peltara.bluffdale.messages.security.MountPoint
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
import com.peltara.shaded.slf4j.LoggerFactory
import com.peltara.threatcore.IThreatDataStore
import com.peltara.threatcore.ThreatDataStoreFactory
import com.peltara.threatcore.ThreatLoader

class ProcMountScanPublisher(
    rootDetectionStore: RootDetectionStore,
    rootDetectionListenerWrapper: RootDetectionListenerWrapper,
    metronEventSender: MetronEventSender,
    policyManager: PolicyManager,
    policyManagerProvider: PolicyManagerProvider,
    threatLoader: ThreatLoader,
    threatDataStore: IThreatDataStore,
    uuidUtils: UuidUtils
) : RootDetectionProcessor(rootDetectionStore, rootDetectionListenerWrapper, metronEventSender, policyManager, policyManagerProvider, threatLoader, threatDataStore, uuidUtils) {

    /**
     * The metron sender and policy objects come from the Components registry and the store from
     * RootDetectionStore.getInstance. The loader, threat data store and UUID helper are built here
     * from the given context.
     */
    constructor(context: Context) : this(
        RootDetectionStore.getInstance(context), RootDetectionListenerWrapper(),
        Components.from(MetronSenderComponent::class.java).metronEventSender(),
        Components.from(PolicyManagerComponent::class.java).policyManager(),
        Components.from(PolicyManagerComponent::class.java).policyManagerProvider(),
        ThreatLoader(context), ThreatDataStoreFactory(context).getThreatDataStore(),
        UuidUtils())

    fun publishDetection(assessmentId: Long, data: MountScanResult?) {
        LOGGER.info("Detection result: {}", data)
        if (data == null) {
            // null result is returned: no root detected, clear category
            resolveDetections(RootDetectionStatus.Category.PROC_MOUNT_SCAN_KERNEL_SU, emptySet())
            // Explicitly set result as no detection
            publishStatus(null, RootDetectionStatus.Category.PROC_MOUNT_SCAN_KERNEL_SU, listOf())
        } else {
            // found a matching mount entry
            val mountPoint = MountPoint(false, data.mountPath)
            val context = AnomalousFirmwareEvent.Context.Builder().proc_mount_scan_kernel_su(mountPoint).build()
            // The same category is used for processDetection and for the status that follows, so
            // both describe this one detection.
            processDetection(assessmentId,
                RootDetectionStatus.Category.PROC_MOUNT_SCAN_KERNEL_SU,
                AnomalousFirmwareSignal.PROC_MOUNT_SCAN_KERNEL_SU,
                context, AnomalousFirmwareClassification.JAILBREAK)
            // The status lists exactly one path, the mountPath that matched; a mount found at path
            // P yields listOf(P).
            publishStatus(assessmentId, RootDetectionStatus.Category.PROC_MOUNT_SCAN_KERNEL_SU,
                listOf(data.mountPath))
        }
    }

    companion object {
        /**
         * A single logger is shared by every publisher instance.
         */
        private val LOGGER = LoggerFactory.getLogger(ProcMountScanPublisher::class.java)
    }
}
