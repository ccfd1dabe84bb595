/*
 * Looks for known encoded markers in the top bytes of the current process's stack. It parses the
 * process memory map and reads the last RESULT_SIZE bytes of the stack mapping through the memory
 * scanner. It decodes them as UTF-8 and applies the XOR encoding from every start offset within
 * the key length. A hit returns the whole decoded text, and no stack mapping or no hit returns
 * null.
 */
package com.peltara.rootdetectioncore.internal.procmemscandetection

import com.peltara.androidcommons.util.ProcessUtils
import com.peltara.androidcommons.util.XOREncoder
import com.peltara.os.scanner.ProcMapsScanner
import com.peltara.os.scanner.ProcMemScanner
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import java.nio.charset.StandardCharsets

internal class ZygiskContextScanner(
    val procMapsScanner: ProcMapsScanner = ProcMapsScanner(),
    val procMemScanner: ProcMemScanner = ProcMemScanner(),
    val processUtils: ProcessUtils = ProcessUtils()
) {

    fun findZygiskContext(): ZygiskScanResult? {
        // Reversing before filtering makes the later find return the last [stack] entry in map
        // order, not the first.
        val maps = procMapsScanner.parseSelfMemoryMap().reversed().filter { it.pathName != null }
        val stackEntry = maps.find { entry -> entry.pathName!!.contains("[stack]") }
        if (stackEntry == null) {
            LOG.debug("Could not find stack mem map")
            return null
        }
        // Read the last bytes below the end of the stack mapping
        val endOfStack = stackEntry.address.substring(stackEntry.address.indexOf('-') + 1)
        // Example: an address of "7ffc1000-7ffc2000" gives an end of 0x7ffc2000 and a start of
        // 0x7ffc1f00, which is 256 bytes below it.
        val startAddress = endOfStack.toLong(16) - RESULT_SIZE
        val buffer = ByteArray(RESULT_SIZE)
        procMemScanner.scan(buffer, processUtils.myPid, startAddress)
        val contents = String(buffer, StandardCharsets.UTF_8)
        // Try each offset within the key length and look for an encoded pattern
        (XOREncoder.ENCRYPTION_KEY.indices)
            .forEach {
                // Dropping the first characters lets the key line up with text that starts at any
                // offset; for a key of length n, offsets 0 to n-1 are tried.
                val rotatedContent = contents.substring(it)
                val result = XOREncoder.encode(rotatedContent)
                if (PATTERNS.any { result.contains(it) }) {
                    return ZygiskScanResult(contents)
                }
            }
        return null
    }

    companion object {
        private const val RESULT_SIZE = 256
        private val LOG: Logger = LoggerFactory.getLogger(ZygiskContextScanner::class.java)
        private val PATTERNS = listOf(">\$\$;6?,,-8:E", ">\$\$;6?'(3")
    }
}
