/*
 * Searches this process's mount table at /proc/self/mounts for the first line that begins with a
 * given prefix and returns it. It returns null when no line matches or the file cannot be read.
 */
package com.peltara.os.scanner

import com.peltara.androidcommons.util.FileFactory
import com.peltara.os.input.LookoutFileInputFactory
import com.peltara.shaded.slf4j.LoggerFactory
import java.io.BufferedReader
import java.io.IOException

class ProcMountScanner constructor(
    private val fileFactory: FileFactory = FileFactory(),
    private val fileInputFactory: LookoutFileInputFactory = LookoutFileInputFactory()
) {
    companion object {
        val LOGGER = LoggerFactory.getLogger(ProcMountScanner::class.java)
        /**
         * The path is stored as a char array and turned into a String only when a scan runs.
         */
        internal val PROC_SELF_MOUNT = "/proc/self/mounts".toCharArray()
    }

    fun scanMounts(suspiciousMount: String): String? {
        val mountsFile = fileFactory.newFile(String(PROC_SELF_MOUNT))
        var bufferedReader: BufferedReader? = null
        try {
            bufferedReader = BufferedReader(fileInputFactory.getFileReader(mountsFile))
            var nextLine = bufferedReader.readLine()
            while (nextLine != null) {
                // Matching is a plain prefix test on the whole line, so the argument is compared
                // from the device field onward. For example, "tmpfs /system" matches a line
                // starting that way. Returning from inside the try still closes the reader in
                // finally.
                if (nextLine.startsWith(suspiciousMount)) {
                    return nextLine
                }
                nextLine = bufferedReader.readLine()
            }
        } catch (e: IOException) {
            LOGGER.error("Error reading proc/mount file")
        } finally {
            bufferedReader?.let {
                try {
                    it.close()
                } catch (ex: IOException) {
                    // Got nothing to do
                }
            }
        }
        return null
    }
}
