/*
 * Parses the current process's memory map from /proc/<pid>/maps into MemoryMapItem records.
 * parseSelfMemoryMap builds the path from the current pid and returns an empty list, with a logged
 * error, when /proc or the pid directory is absent. parseMemoryMap reads the file line by line and
 * passes each line to parseMemoryMapItem, which tokenizes it with java.util.Scanner using one
 * pattern per field. Lines that fail to parse are logged and skipped, while a read failure
 * surfaces as MapReadException.
 */
package com.peltara.os.scanner

import com.peltara.androidcommons.util.FileFactory
import com.peltara.androidcommons.util.ProcessUtils
import com.peltara.os.input.LookoutFileInputFactory
import com.peltara.shaded.slf4j.LoggerFactory
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.util.NoSuchElementException
import java.util.Scanner
import java.util.regex.Pattern

class ProcMapsScanner constructor(
    private val fileFactory: FileFactory = FileFactory(),
    private val processUtils: ProcessUtils = ProcessUtils(),
    private val fileInputFactory: LookoutFileInputFactory = LookoutFileInputFactory()
) {

    companion object {
        const val PROC_ROOT = "/proc"
        const val MAPS_FILE = "maps"
        val LOGGER = LoggerFactory.getLogger(ProcMapsScanner::class.java)
        /**
         * Each pattern must match a whole whitespace-delimited token, as Scanner.next(Pattern)
         * requires. For example, 7f00a000-7f00b000 matches the range, r-xp matches perms and fd:01
         * matches dev.
         */
        val ADDRESS_RANGE_PATTERN = Pattern.compile("[0-9a-fA-F]+\\-[0-9a-fA-F]+")
        val PERMS_PATTERN = Pattern.compile("[rwxsp-]{4}")
        val HEX_PATTERN = Pattern.compile("[0-9a-fA-F]+")
        val DEV_PATTERN = Pattern.compile("[0-9a-zA-Z]+\\:[0-9a-zA-Z]+")
        val INODE_PATTERN = Pattern.compile("[0-9]+")

        /**
         * Fields are consumed in a fixed order, and a token that fails its pattern throws
         * InputMismatchException, a NoSuchElementException subclass, so the line yields null.
         * Whatever follows the inode, including a path containing spaces, becomes pathName after
         * trimming. When only whitespace remains, pathName is null, as for anonymous mappings.
         */
        fun parseMemoryMapItem(line: String): MemoryMapItem? {
            val scanner = Scanner(line)
            try {
                return MemoryMapItem(
                    scanner.next(ADDRESS_RANGE_PATTERN),
                    scanner.next(PERMS_PATTERN),
                    scanner.next(HEX_PATTERN),
                    scanner.next(DEV_PATTERN),
                    scanner.next(INODE_PATTERN),
                    if (scanner.hasNext()) scanner.nextLine().trim() else null
                )
            } catch (e: NoSuchElementException) {
                LOGGER.error("Error parsing memory map item: $line", e)
            }
            return null
        }
    }

    internal fun parseMemoryMap(mapsFile: File): List<MemoryMapItem> {
        var bufferedReader: BufferedReader? = null
        val memoryMapItems = mutableListOf<MemoryMapItem>()
        try {
            bufferedReader = BufferedReader(fileInputFactory.getFileReader(mapsFile))
            var nextLine = bufferedReader.readLine()
            while (nextLine != null) {
                parseMemoryMapItem(nextLine)?.let {
                    memoryMapItems.add(it)
                }
                nextLine = bufferedReader.readLine()
            }
        } catch (e: IOException) {
            // Unlike a per-line parse error, an I/O failure aborts the whole read and is rethrown
            // wrapped.
            throw MapReadException(e)
        } finally {
            bufferedReader?.let {
                try {
                    it.close()
                } catch (ignore: IOException) {
                    // Got nothing to do
                }
            }
        }
        return memoryMapItems
    }


    fun parseSelfMemoryMap(): List<MemoryMapItem> {
        val procRootDir = fileFactory.newFile(PROC_ROOT)
        return if (procRootDir.exists()) {
            val processInfoDir = fileFactory.newFile(procRootDir, processUtils.getMyPid().toString())
            if (processInfoDir.exists()) {
                val mapsFile = fileFactory.newFile(processInfoDir, MAPS_FILE)
                parseMemoryMap(mapsFile)
            } else {
                LOGGER.error(processInfoDir.absoluteFile.toString() + " not found")
                emptyList()
            }
        } else {
            LOGGER.error("$PROC_ROOT not found")
            emptyList()
        }
    }
}
