/*
 * Reads a block of bytes from a process's memory through /proc/<pid>/mem into a buffer supplied by
 * the caller. scan uses prctl to mark the calling process dumpable if it was not, opens the mem
 * file, and then restores the previous dumpable state. It then skips to the given position and
 * reads up to buffer.size bytes. Errors are only logged, so the buffer may be left partly or
 * wholly unfilled.
 */
package com.peltara.os.scanner

import android.system.Os
import android.system.OsConstants
import com.peltara.os.input.LookoutFileInputFactory
import com.peltara.shaded.slf4j.LoggerFactory
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

class ProcMemScanner constructor(
    private val fileInputFactory: LookoutFileInputFactory = LookoutFileInputFactory()
){

    companion object {
        val LOGGER = LoggerFactory.getLogger(ProcMapsScanner::class.java)
    }

   fun scan(buffer: ByteArray, pid: Int, position: Long) {
       // PR_GET_DUMPABLE returns the current flag, and 0 means the process is not dumpable.
       val dumpableState = Os.prctl(OsConstants.PR_GET_DUMPABLE, 0, 0, 0, 0)
       if (dumpableState == 0) {
           // Make the process dumpable while the mem file is opened
           Os.prctl(OsConstants.PR_SET_DUMPABLE, 1, 0, 0, 0)
       }
       var memFileInputStream: InputStream? = null
       try {
           val memFile = File("/proc/$pid/mem")
           memFileInputStream = fileInputFactory.getFileInputStream(memFile)
           // Restore the original dumpable state
           Os.prctl(OsConstants.PR_SET_DUMPABLE, dumpableState.toLong(), 0, 0, 0)
           memFileInputStream.skip(position)
           memFileInputStream.read(buffer, 0, buffer.size)
       } catch (ex: FileNotFoundException) {
           LOGGER.error("[root-detection] ProcMemScanner /proc/$pid/mem file not found")
       } catch (ex: SecurityException) {
           LOGGER.error("[root-detection] ProcMemScanner ex: $ex")
       } catch (ex: IOException) {
           LOGGER.error("[root-detection] ProcMemScanner ex: $ex")
       } finally {
           // The finally block restores the dumpable state a second time, so it is reset even when
           // opening the file throws before the first restore.
           try {
               memFileInputStream?.close()
           } catch (e: IOException) {
           }
           // Restore the original dumpable state
           Os.prctl(OsConstants.PR_SET_DUMPABLE, dumpableState.toLong(), 0, 0, 0)
       }
   }
}
