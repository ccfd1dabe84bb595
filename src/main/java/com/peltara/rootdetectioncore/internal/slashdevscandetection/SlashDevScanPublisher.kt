/*
 * Turns a scan result into detection state for the SLASH_DEV_SCAN_DETECTION category, using the
 * resolve, detect and status calls it inherits from RootDetectionProcessor. publishResult is its
 * one entry point. A null result resolves the category with an empty set and publishes a status
 * with no id and no paths. A found result resolves the category with just the rule's assessment id
 * and builds an anomalous firmware event context from the path and security context. It then
 * reports that context as a detection and publishes the path as status.
 */
package com.peltara.rootdetectioncore.internal.slashdevscandetection

import android.content.Context
import com.peltara.androidcommons.util.UuidUtils
import com.peltara.bluffdale.enums.AnomalousFirmwareClassification
import com.peltara.bluffdale.enums.AnomalousFirmwareSignal
import com.peltara.bluffdale.messages.security.AnomalousFirmwareEvent
import com.peltara.bluffdale.messages.security.SlashDevScan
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

internal class SlashDevScanPublisher : RootDetectionProcessor {

    private companion object {
        val logger: Logger = LoggerFactory.getLogger(SlashDevScanPublisher::class.java)
    }

    /**
     * Takes every collaborator explicitly and forwards each one unchanged to
     * RootDetectionProcessor.
     */
    constructor(
        rootDetectionStore: RootDetectionStore,
        rootDetectionListenerWrapper: RootDetectionListenerWrapper,
        metronEventSender: MetronEventSender,
        policyManager: PolicyManager,
        policyManagerProvider: PolicyManagerProvider,
        threatLoader: ThreatLoader,
        thretDataStore: IThreatDataStore,
        uuidUtils: UuidUtils
    ) : super(
        rootDetectionStore,
        rootDetectionListenerWrapper,
        metronEventSender,
        policyManager,
        policyManagerProvider,
        threatLoader,
        thretDataStore,
        uuidUtils
    )

    /**
     * Builds the collaborators from the context and the component registry, looking up
     * PolicyManagerComponent twice: once for the manager and once for its provider.
     */
    constructor(context: Context) : this(
        rootDetectionStore = RootDetectionStore.getInstance(context),
        rootDetectionListenerWrapper = RootDetectionListenerWrapper(),
        metronEventSender =
        Components.from(MetronSenderComponent::class.java).metronEventSender(),
        policyManager =
        Components.from(PolicyManagerComponent::class.java).policyManager(),
        policyManagerProvider =
        Components.from(PolicyManagerComponent::class.java).policyManagerProvider(),
        threatLoader = ThreatLoader(context),
        thretDataStore = ThreatDataStoreFactory(context).threatDataStore,
        uuidUtils = UuidUtils()
    )

    fun publishResult(assessmentId: Long, result: SlashDevScanResult?) {
        // SlashDevScanTask passes null when the rule is missing or off, the API level does not
        // fit, or the scan finds nothing, so assessmentId is ignored on this path.
        if (result == null) {
            resolveDetections(
                RootDetectionStatus.Category.SLASH_DEV_SCAN_DETECTION,
                emptySet()
            )
            publishStatus(
                null,
                RootDetectionStatus.Category.SLASH_DEV_SCAN_DETECTION,
                emptyList()
            )
            return
        }

        // Resolving runs before processDetection, with a set holding only this one assessment id.
        resolveDetections(
            RootDetectionStatus.Category.SLASH_DEV_SCAN_DETECTION,
            setOf(assessmentId)
        )
        // The payload always names MAGISK as the root kit type and copies the directory path and
        // security context straight from the native result.
        val slashDevScan: SlashDevScan = SlashDevScan.Builder()
            .root_kit_type(SlashDevScan.RootKitType.MAGISK)
            .dir_path(result.directoryPath)
            .security_context(result.securityContext)
            .build()

        val context: AnomalousFirmwareEvent.Context = AnomalousFirmwareEvent.Context.Builder()
            .slash_dev_scan(slashDevScan)
            .build()

        processDetection(
            assessmentId,
            RootDetectionStatus.Category.SLASH_DEV_SCAN_DETECTION,
            AnomalousFirmwareSignal.SLASH_DEV_SCAN,
            context,
            AnomalousFirmwareClassification.JAILBREAK
        )
        // The status carries the same assessment id and lists only the single directory path that
        // the scan reported.
        publishStatus(
            assessmentId,
            RootDetectionStatus.Category.SLASH_DEV_SCAN_DETECTION,
            listOf(result.directoryPath)
        )
    }
}
