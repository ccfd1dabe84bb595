/*
 * Reads the attr/prev file under /proc for a given process id and returns its non-empty lines.
 * getPrevAttrFile builds and checks the path, and throws FileNotFoundException when /proc or the
 * file is missing. scan calls it, reads the file line by line, and logs any FileNotFoundException
 * or IOException instead of rethrowing it. Callers therefore get an empty or partial list rather
 * than an exception.
 */
package com.peltara.os.scanner

import com.peltara.androidcommons.util.FileFactory
import com.peltara.os.input.LookoutFileInputFactory
import com.peltara.shaded.slf4j.LoggerFactory
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class ProcAttrPrevScanner constructor(
    private val fileFactory: FileFactory = FileFactory(),
    private val fileInputFactory: LookoutFileInputFactory = LookoutFileInputFactory()
) {
    @Throws(FileNotFoundException::class)
    fun getPrevAttrFile(pid: Int): File {
        val procRootDir = fileFactory.newFile("/proc")
        if (procRootDir.exists()) {
            // The path is resolved relative to /proc, so pid 42 gives /proc/42/attr/prev.
            val procPid = fileFactory.newFile(procRootDir, "$pid/attr/prev")
            if (procPid.exists()) {
                return procPid
            } else {
                throw FileNotFoundException(procPid.absoluteFile.toString() + " not found")
            }
        } else {
            throw FileNotFoundException("/proc not found")
        }
    }

    fun scan(pid: Int): List<String> {
        var bufferedReader: BufferedReader? = null
        val prevAttr = mutableListOf<String>()
        try {
            bufferedReader = BufferedReader(fileInputFactory.getFileReader(getPrevAttrFile(pid)))
            var nextLine = bufferedReader.readLine()
            while (nextLine != null) {
                // Blank lines are dropped, so a file holding only newlines yields an empty list.
                if (nextLine.isNotEmpty()) {
                    prevAttr.add(nextLine)
                }
                nextLine = bufferedReader.readLine()
            }
        } catch (e: FileNotFoundException) {
            LOGGER.error("FNF Exception in ProcAttrPrevScanner: $e")
        } catch (e: IOException) {
            LOGGER.error("IO Exception in ProcAttrPrevScanner: $e")
        } finally {
            // A failure while closing is swallowed, so the lines already collected are still
            // returned.
            bufferedReader?.let {
                try {
                    it.close()
                } catch (ex: IOException) {
                    // Got nothing to do
                }
            }
        }
        return prevAttr
    }

    companion object {
        val LOGGER = LoggerFactory.getLogger(ProcAttrPrevScanner::class.java)
    }
}
