package com.peltara.rootdetectioncore.internal.procauditscandetection

/** Which root kit the captured audit lines point at. */
enum class AuditSource { MAGISK, KSU, NONE }

/**
 * Settings of one audit scan, from the extended rules. At most maxPidCount target pids are probed
 * by the polling scan.
 */
data class ProcAuditScanConfig(
    val zygotePid: Int,
    val logdPid: Int,
    val scanInterval: Int,
    val isFullScanEnabled: Boolean,
    val scanDelay: Int,
    val maxPidCount: Int = 5
)

/**
 * What one audit scan captured: the audit lines (output), the states read before fetching, and
 * the first and last pid of the denied /proc entries probed (-1 when none).
 */
data class ProcAuditScanResult(
    val source: AuditSource,
    val output: String,
    val fetchState: Int,
    val logState: Int,
    val auditState: Int,
    val firstPid: Int,
    val lastPid: Int,
    val scanInterval: Int,
    val magiskPid: Int = -1,
    val logdPid: Int = -1,
    val zygotePid: Int = -1
) {
    val auditLog: String get() = output
    val minActivePid: Int get() = firstPid
    val maxActivePid: Int get() = lastPid
}

/** The publisher's name for a scan result. */
typealias ProcAuditScanData = ProcAuditScanResult
