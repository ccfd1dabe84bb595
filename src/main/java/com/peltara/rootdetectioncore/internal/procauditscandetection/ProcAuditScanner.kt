/*
 * Looks for root-framework processes by probing /proc entries through a native helper and then
 * reading the main logcat buffer for an audit line the probe produced. collectQuickScanPids builds
 * candidates from a PID window spanning logdPid and zygotePid, keeping only those whose access is
 * refused. readMagiskPid then probes each candidate, waits, dumps logcat and stops at the first
 * line that carries a marker, recording the PID from its path in magiskPid. logdPid and zygotePid
 * must be set first: at their -1 defaults the window test fails and no candidates result.
 */
package com.peltara.rootdetectioncore.internal.procauditscandetection

import com.peltara.androidcommons.util.ThreadUtils
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlin.math.pow

class ProcAuditScanner(
    val threadUtils: ThreadUtils,
    val nativeHelper: ProcAuditScanNativeHelper,
    val enabled: Boolean
) {
    constructor() : this(ThreadUtils(), ProcAuditScanNativeHelper())

    constructor(threadUtils: ThreadUtils, nativeHelper: ProcAuditScanNativeHelper) : this(threadUtils, nativeHelper, false)

    constructor(enabled: Boolean) : this(ThreadUtils(), ProcAuditScanNativeHelper(), enabled)

    var logdPid = -1

    var zygotePid = -1

    var magiskPid = -1

    var logState = -1

    var auditState = -1

    var fetchState = 0

    /**
     * magiskLine is reset for each PID, so the result comes from the last PID tried. A non-empty
     * result does not guarantee that magiskPid was set, because a marker line without a parsable
     * /proc path leads on to the next PID.
     */
    fun readMagiskPid(
        pidList: ArrayList<Number>,
        scanDelay: Int,
        fullScanEnabled: Boolean,
        enabled: Boolean
    ): String {
        var magiskLine = ""
        for (i in pidList) {
            val id = i.toInt()
            nativeHelper.accessPath("/proc/$id")
            try {
                // The pause gives the probe time to reach logcat; an interruption is only logged
                // and the dump still runs.
                Thread.sleep(scanDelay.toLong())
            } catch (e: InterruptedException) {
                LOGGER.error("[root-detection] Error while waiting for proc scan", e)
            }

            magiskLine = ""
            try {
                // The -d flag makes logcat dump the buffer and exit, so the read loop ends at end
                // of stream.
                val cmd = arrayOf("logcat", "-d", "-b", "main")
                val proc = Runtime.getRuntime().exec(cmd)

                try {
                BufferedReader(InputStreamReader(proc.inputStream)).use { reader ->

                    var line: String? = reader.readLine()
                    while ((line != null)) {
                        val current: String = line
                        // Magisk markers are matched only when fullScanEnabled is true, and SU
                        // markers only when the enabled parameter is true.
                        if (fullScanEnabled && MAGISK_MARKERS.any { current.contains(String(it)) }) {
                            magiskLine = current
                            break
                        }
                        if (enabled && SU_MARKERS.any { current.contains(String(it)) }) {
                            magiskLine = current
                            break
                        }
                        line = reader.readLine()
                    }
                }
                } finally {
                    // Runs even if reading throws, so the child process's streams are closed and
                    // the process destroyed on every path.
                    proc.errorStream.close()
                    proc.outputStream.close()
                    proc.destroy()
                }
            } catch (e: IOException) {
                LOGGER.error("[root-detection] Error while reading from logcat", e)
                // A logcat failure abandons this PID and moves on to the next candidate.
                continue
            }
            if (magiskLine.isEmpty()) {
                continue
            }
            // A line holding path="/proc/1234" yields 1234.
            val pidMatch = Regex("path=\"/proc/(\\d+)").find(magiskLine)
            val foundPid =
                if (pidMatch?.groups?.get(1) == null) continue else pidMatch.groups[1]!!.value.toInt()
            magiskPid = foundPid
            break
        }
        return magiskLine
    }

    fun collectQuickScanPids(scanDelta: Int, reverseScanRange: Int): ArrayList<Int> {
        val pids = ArrayList<Int>()
        // Example: logdPid 500, zygotePid 600, scanDelta 10, reverseScanRange 20 walk PIDs 619
        // down to 491. The loop runs only when logdPid is below zygotePid and the window is not
        // empty.
        if (logdPid < zygotePid && zygotePid + reverseScanRange - 1 >= logdPid - scanDelta + 1) {
            // Reverse scan range
            for (pid in zygotePid + reverseScanRange - 1 downTo logdPid - scanDelta + 1) {
                // Access denied means the process exists but is not readable by this app
                if (nativeHelper.accessPath("/proc/$pid") == -EACCES) {
                    pids.add(pid)
                }
            }
        }
        if (pids.isEmpty()) {
            val logString = "[root-detection] Failed to get quick scan pid list. logdPid:" +
                    "$logdPid zygotePid:$zygotePid"
            // An empty list is logged for only about one call in 1000, chosen at random.
            val logSample = SecureRandom().nextInt(1000)
            if (logSample == 0) {
                LOGGER.error(logString)
            }
        }
        return pids
    }

    companion object {
        private const val EACCES = 13
        val MAGISK_MARKERS = arrayOf(
            charArrayOf(':', 'm', 'a', 'g', 'i', 's', 'k', ':'),
            charArrayOf(':', 'e', 'f', 't', 's', 'u', ':')
        )
        val SU_MARKERS = arrayOf(
            charArrayOf(':', 's', 'u', ':')
        )
        /**
         * Evaluates to 32768.
         */
        val PID_MAX = 2.0.pow(15.0).toInt()
        val LOGGER: Logger = LoggerFactory.getLogger(ProcAuditScanner::class.java)
        val LOGCAT_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(5)
    }
}
