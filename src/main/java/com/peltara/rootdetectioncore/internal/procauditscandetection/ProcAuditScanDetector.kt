/*
 * Runs a logcat-based audit scan on a single worker thread and reports whether Magisk or KernelSU
 * traces were found. start builds scan settings from the policy's extended firmware rules and
 * queues a task. The task checks both rules, checks that the SDK level lies inside the configured
 * API range, and clears logcat. It then reads output for a set of PIDs through ProcAuditScanner,
 * labels the output by marker strings and reports it under the matching rule's assessment id. Any
 * other outcome reports null. stop queues an empty resolve behind any pending scan.
 */
package com.peltara.rootdetectioncore.internal.procauditscandetection

import android.content.Context
import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.commonplatform.Components
import com.peltara.rootdetectioncore.internal.DetectionScanner
import com.peltara.rootdetectioncore.internal.RootDetectionRule
import com.peltara.rootdetectioncore.internal.RootDetectionRuleRegistry
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class ProcAuditScanDetector(
    private val ruleFactory: RootDetectionRuleRegistry,
    private val executor: ExecutorService,
    private val publisher: ProcAuditScanPublisher,
    private val logFetcher: ProcAuditScanner
) : DetectionScanner {

    /**
     * The same enabled flag goes to both the publisher and the scanner, and the scanner's copy
     * later chooses between the time-limited path and the two-pass path in fetchLogs.
     */
    constructor(context: Context, ruleFactory: RootDetectionRuleRegistry, enabled: Boolean) : this(
        ruleFactory,
        Executors.newSingleThreadExecutor(),
        ProcAuditScanPublisher(context, enabled),
        ProcAuditScanner(enabled)
    )

    override fun start() {
        // Only extended rules whose idToExtend maps to PROC_AUDIT_SCAN_MAGISK feed the settings,
        // and they are read when start is called, so later policy changes only affect later
        // starts.
        val extendedRulesManager = ProcAuditScanRules(
            ruleFactory.policyManager.extendedFirmwareDetectionRules
                .filter {
                    RootDetectionRule.DetectionType.fromOtaId(it.idToExtend) ==
                            RootDetectionRule.DetectionType.PROC_AUDIT_SCAN_MAGISK
                }
        )
        executor.submit(ProcAuditScanTask(ruleFactory, publisher, logFetcher, extendedRulesManager))
    }

    override fun stop() {
        executor.submit {
            reportEmptyResult()
        }
    }

    private fun reportEmptyResult() {
        publisher.resolveDetections(publisher.category, emptySet())
    }

    private class ProcAuditScanTask(
        private val ruleFactory: RootDetectionRuleRegistry,
        private val publisher: ProcAuditScanPublisher,
        private val logFetcher: ProcAuditScanner,
        private val extendedRulesManager: ProcAuditScanRules
    ) : Runnable {

        override fun run() {
            val rule = ruleFactory.findRule(RootDetectionRule.DetectionType.PROC_AUDIT_SCAN_MAGISK)
            val ruleKSU = ruleFactory.findRule(RootDetectionRule.DetectionType.PROC_AUDIT_SCAN_KERNEL_SU)
            // A scan runs if at least one of the two rules is present and enabled; with both off,
            // null is reported without touching logcat.
            if ((rule == null || !rule.enabled) && (ruleKSU == null || !ruleKSU.enabled)) {
                publisher.reportScan(0, null)
                return
            }

            val isTargetApi = isTargetApi(
                Components.from(AndroidCommonsComponent::class.java).buildWrapper().sdkInt
            )
            if (isTargetApi) {
                val logs = fetchLogs(
                    ProcAuditScanConfig(
                        extendedRulesManager.zygotePid,
                        extendedRulesManager.logdPid,
                        extendedRulesManager.scanInterval,
                        extendedRulesManager.fullScanEnabled,
                        extendedRulesManager.scanDelay
                    ),
                    rule != null && rule.enabled,
                    ruleKSU != null && ruleKSU.enabled
                )
                LOGGER.trace("[root-detection] ProcAuditScan logs: $logs")
                if (logs.output.isNotEmpty()) {
                    when (logs.source) {
                        // If Magisk output is found while only the KernelSU rule is enabled, an
                        // error is logged and the code falls through to the null report instead of
                        // reporting under the other rule.
                        AuditSource.MAGISK -> {
                            if (rule != null && rule.enabled) {
                                publisher.reportScan(rule.assessmentId, logs)
                                return
                            }
                            LOGGER.error("[root-detection] ProcAuditScan detected Magisk while rule disable")
                        }
                        AuditSource.KSU -> {
                            if (ruleKSU != null && ruleKSU.enabled) {
                                publisher.reportScan(ruleKSU.assessmentId, logs)
                                return
                            }
                            LOGGER.error("[root-detection] ProcAuditScan detected KSU while rule disable")
                        }
                        else -> LOGGER.error("[root-detection] Fail to classify ProcAuditScan logs: ${logs.output}")
                    }
                }
            }
            publisher.reportScan(0, null)
        }

        /**
         * Examples: minApi 26, maxApi 33 gives true for SDK 30 and false for SDK 34. minApi 26,
         * maxApi 0 gives true for SDK 34. minApi 0 always gives false, as does a maxApi between 1
         * and minApi − 1.
         */
        private fun isTargetApi(sdkInt: Int): Boolean {
            val minApi = extendedRulesManager.minApi
            if (minApi > 0 && sdkInt >= minApi) {
                val maxApi = extendedRulesManager.maxApi
                if (maxApi >= minApi) {
                    return sdkInt <= maxApi
                }
                // A max API of 0 leaves the range open at the top
                if (maxApi == 0) {
                    return true
                }
            }
            // On debug builds, a zero or negative minApi, a negative maxApi, or a nonzero maxApi
            // below minApi throws instead of quietly returning false.
            if (extendedRulesManager.buildInfo.isDebug) {
                val minApiValue = extendedRulesManager.minApi
                val maxApiValue = extendedRulesManager.maxApi
                if (minApiValue == 0 || (maxApiValue != 0 && maxApiValue < minApiValue) || minApiValue < 0 || maxApiValue < 0) {
                    throw RuntimeException("Invalid values for api versions")
                }
            }
            return false
        }

        private fun fetchLogs(
            config: ProcAuditScanConfig,
            magiskEnabled: Boolean,
            ksuEnabled: Boolean
        ): ProcAuditScanResult {
            // Must run off the main thread. The logcat buffer is cleared before capture so that
            // later reads see only new entries, and a failed clear is logged without stopping the
            // scan.
            logFetcher.threadUtils.throwExceptionIfOnMainThread()
            try {
                Runtime.getRuntime().exec("logcat -c").waitFor()
            } catch (e: IOException) {
                ProcAuditScanner.LOGGER.error("[root-detection] Error while clearing logcat", e)
            } catch (e: InterruptedException) {
                ProcAuditScanner.LOGGER.error("[root-detection] Error while clearing logcat", e)
            }
            logFetcher.logState = logFetcher.nativeHelper.readLogState()
            logFetcher.auditState = logFetcher.nativeHelper.readAuditState()

            var scannedPids: List<Int> = emptyList()
            var output = ""
            // Time-limited path: the collected PIDs are capped to the first maxPidCount, then read
            // with interval 0 repeatedly until output appears or LOGCAT_TIMEOUT_MILLIS has passed
            // since the loop started. scannedPids stays empty here, so both boundary PIDs come out
            // as -1.
            if (logFetcher.enabled) {
                val pids = logFetcher.run { logdPid = config.logdPid; zygotePid = config.zygotePid; collectQuickScanPids(config.scanDelay, config.scanDelay) }
                val limitedPids = pids.filterIndexed { index, _ -> index < config.maxPidCount }
                val startTime = System.currentTimeMillis()
                do {
                    if (System.currentTimeMillis() >= startTime + ProcAuditScanner.LOGCAT_TIMEOUT_MILLIS) {
                        break
                    }
                    output = logFetcher.readMagiskPid(ArrayList(limitedPids), 0, magiskEnabled, ksuEnabled)
                } while (output.isEmpty())
            } else {
                // Two-pass path: the quick PIDs are read at most twice. If nothing is found and
                // full scan is enabled, the PIDs whose /proc entry returns -13 are read at most
                // twice as well.
                val pids = logFetcher.run { logdPid = config.logdPid; zygotePid = config.zygotePid; collectQuickScanPids(config.scanDelay, config.scanDelay) }
                // -13 (EACCES): the /proc entry exists but access to it is denied
                val deniedPids = (1..ProcAuditScanner.PID_MAX).filter {
                    logFetcher.nativeHelper.accessPath("/proc/$it") == -13
                }
                var firstOutput = ""
                for (attempt in 0 until 2) {
                    firstOutput = logFetcher.readMagiskPid(ArrayList(pids), config.scanInterval, magiskEnabled, ksuEnabled)
                    if (firstOutput.isNotEmpty()) {
                        break
                    }
                }
                if (config.isFullScanEnabled && firstOutput.isEmpty()) {
                    for (attempt in 0 until 2) {
                        output = logFetcher.readMagiskPid(ArrayList(deniedPids), config.scanInterval, magiskEnabled, ksuEnabled)
                        if (output.isNotEmpty()) {
                            break
                        }
                    }
                } else {
                    output = firstOutput
                }
                // scannedPids is set to the denied PIDs whether or not the full pass ran, so
                // firstPid and lastPid describe that range, e.g. 412 and 9087, or -1 when it is
                // empty.
                scannedPids = deniedPids
            }

            val firstPid = if (scannedPids.isNotEmpty()) scannedPids.first() else -1
            val lastPid = if (scannedPids.isNotEmpty()) scannedPids.last() else -1

            // Classify the captured output by the markers it contains
            val source = when {
                output.contains(String(ProcAuditScanner.SU_MARKERS[0])) -> AuditSource.KSU
                (0 until 2).any { output.contains(String(ProcAuditScanner.MAGISK_MARKERS[it])) } -> AuditSource.MAGISK
                else -> AuditSource.NONE
            }
            // The result also carries the scanner's fetch, log and audit states and the scan
            // interval, so a report can show the conditions the output was captured under.
            return ProcAuditScanResult(
                source,
                output,
                logFetcher.fetchState,
                logFetcher.logState,
                logFetcher.auditState,
                firstPid,
                lastPid,
                config.scanInterval
            )
        }
    }

    companion object {
        private val LOGGER: Logger = LoggerFactory.getLogger(ProcAuditScanDetector::class.java)
    }
}
