/*
 * Turns the outcome of a proc audit scan into root-detection results through the inherited
 * RootDetectionProcessor. A caller passes a detection time and optional scan data to reportScan.
 * Missing data or an empty audit log clears this category's detections and publishes a status with
 * no time. A non-empty log resolves detections to that single time, builds a ProcAuditScan message
 * and places it in an AnomalousFirmwareEvent context chosen by the audit source. It then reports
 * the event as a jailbreak and publishes the log. The quickScan flag fixes which status category
 * all these calls use.
 */
package com.peltara.rootdetectioncore.internal.procauditscandetection

import android.content.Context
import com.peltara.androidcommons.util.UuidUtils
import com.peltara.bluffdale.enums.AnomalousFirmwareClassification
import com.peltara.bluffdale.enums.AnomalousFirmwareSignal
import com.peltara.bluffdale.messages.security.AnomalousFirmwareEvent
import com.peltara.bluffdale.messages.security.ProcAuditScan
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

class ProcAuditScanPublisher(
    rootDetectionStore: RootDetectionStore,
    rootDetectionListenerWrapper: RootDetectionListenerWrapper,
    metronEventSender: MetronEventSender,
    policyManager: PolicyManager,
    policyManagerProvider: PolicyManagerProvider,
    threatLoader: ThreatLoader,
    threatDataStore: IThreatDataStore,
    uuidUtils: UuidUtils,
    val quickScan: Boolean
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
     * Builds every dependency from the context and the Components registry, so callers supply only
     * the context and the quickScan flag.
     */
    constructor(context: Context, quickScan: Boolean) : this(
        RootDetectionStore.getInstance(context),
        RootDetectionListenerWrapper(),
        Components.from(MetronSenderComponent::class.java).metronEventSender(),
        Components.from(PolicyManagerComponent::class.java).policyManager(),
        Components.from(PolicyManagerComponent::class.java).policyManagerProvider(),
        ThreatLoader(context),
        ThreatDataStoreFactory(context).threatDataStore,
        UuidUtils(),
        quickScan
    )

    /**
     * Computed once on first access; since quickScan is a val, every reportScan call on one
     * instance uses the same category.
     */
    val category: RootDetectionStatus.Category by lazy {
        if (quickScan) RootDetectionStatus.Category.QUICK_PROC_AUDIT_SCAN_DETECTION else RootDetectionStatus.Category.PROC_AUDIT_SCAN_DETECTION
    }

    /**
     * In both branches resolveDetections runs before anything is processed or published, receiving
     * either an empty set or a set holding only detectionTimeMs.
     */
    fun reportScan(detectionTimeMs: Long, procAuditScanData: ProcAuditScanData?) {
        if (procAuditScanData == null || procAuditScanData.auditLog.isEmpty()) {
            resolveDetections(category, emptySet())
            publishStatus(null, category, emptyList())
        } else {
            resolveDetections(category, setOf(detectionTimeMs))
            // Only the KSU source maps to the kernel-SU signal; every other source value gets the
            // general proc audit scan signal.
            val source = if (procAuditScanData.source == AuditSource.KSU) {
                AnomalousFirmwareSignal.PROC_AUDIT_SCAN_KERNEL_SU
            } else {
                AnomalousFirmwareSignal.PROC_AUDIT_SCAN
            }
            val procAuditScan = ProcAuditScan.Builder()
                .audit_log(procAuditScanData.auditLog)
                .magisk_pid(procAuditScanData.magiskPid)
                .audit_log(procAuditScanData.auditLog)
                .logd_pid(procAuditScanData.logdPid)
                .zygote_pid(procAuditScanData.zygotePid)
                .scan_interval(procAuditScanData.scanInterval)
                .min_active_pid(procAuditScanData.minActivePid)
                .max_active_pid(procAuditScanData.maxActivePid)
                .build()
            // Repeats the source test so that the context field holding the scan always matches
            // the signal chosen above.
            val context = AnomalousFirmwareEvent.Context.Builder().apply {
                if (procAuditScanData.source == AuditSource.KSU) {
                    proc_audit_scan_kernel_su(procAuditScan)
                } else {
                    proc_audit_scan(procAuditScan)
                }
            }.build()
            processDetection(detectionTimeMs, category, source, context, AnomalousFirmwareClassification.JAILBREAK)
            // The published status carries the audit log as its only entry, stamped with the same
            // detection time used for processing.
            publishStatus(detectionTimeMs, category, listOf(procAuditScanData.auditLog))
        }
    }

    companion object {
        val LOGGER: Logger = LoggerFactory.getLogger(ProcAuditScanPublisher::class.java)
    }
}
