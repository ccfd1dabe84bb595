/*
 * Supplies hashes of scanned resources to the known-file check built on BasicKnownFileHeuristic,
 * which takes a compiled SignatureTable. canApply decides for each resource type whether a hash
 * can be obtained. extractSignaturesFrom then returns that hash as a one-element or empty list.
 * copy returns null and merge throws.
 */
package com.peltara.appssecurity.android.security.heuristic

import com.peltara.android.apk.file.ApkFile
import com.peltara.appssecurity.android.scan.ApplicationApkFile
import com.peltara.appssecurity.android.scan.ScannableApplication
import com.peltara.definition.v3.SignatureTable
import com.peltara.scan.IScanContext
import com.peltara.scan.IScannableResource
import com.peltara.scan.ScannableInputStream
import com.peltara.scan.ScannerException
import com.peltara.scan.heuristic.BasicKnownFileHeuristic
import com.peltara.scan.heuristic.SignatureHeuristic
import com.peltara.shaded.slf4j.LoggerFactory
import java.io.File
import java.io.IOException

/**
 * BasicKnownFileHeuristic for resource file hashes
 *
 */
class ResourceHashKnownFileHeuristic
/**
 * Constructor
 *
 * @param table compiled signature table containing well known resource hashes
 */
(table: SignatureTable) : BasicKnownFileHeuristic(table) {

    /**
     * {@inheritDoc}
     */
    override fun extractSignaturesFrom(resource: IScannableResource): List<ByteArray> {
        // Each supported type yields its whole-file hash. listOfNotNull turns a null application
        // hash into an empty list, while stream and ApkFile hashes are wrapped as given. Any other
        // type throws ScannerException.
        when (resource) {
            is ScannableApplication -> return listOfNotNull(resource.fileHash)
            is ScannableInputStream -> return listOf(resource.hash)
            is ApkFile -> return listOf(resource.fileHash)
            is ApplicationApkFile -> {
                // ApplicationApkFile carries no hash itself, so the hash is looked up by the base
                // APK's package name plus this file's path. A null result becomes an empty list.
                val packageName = resource.baseApk.packageName
                return listOfNotNull(resource.apkFileManager.getFileHash(packageName, resource.path))
            }
            else -> throw ScannerException("Unsupported resource type " + resource.javaClass)
        }
    }

    // Accepts an installed app only when its source APK lies outside /data/app-private and is
    // readable. A stream is accepted only when its content buffer has a hash, and an ApkFile
    // always. Every other type is refused.
    override fun canApply(resource: IScannableResource, context: IScanContext): Boolean {
        when (resource) {
            is ScannableApplication -> {
                val apk = resource.packageInfo.applicationInfo!!.sourceDir
                return !(apk.startsWith("/data/app-private") || !File(apk).canRead())
            }
            is ScannableInputStream -> {
                try {
                    return resource.openContentBuffer().hasHash()
                } catch (e: IOException) {
                    // An unreadable buffer is logged and falls through to the final return false.
                    logger.error("Could not open content buffer")
                }
            }
            is ApkFile -> {
                return true
            }
            else -> return false
        }

        return false
    }

    override fun copy(flag: Boolean): SignatureHeuristic? = null

    override fun merge(heuristic: BasicKnownFileHeuristic): BasicKnownFileHeuristic {
        throw UnsupportedOperationException()
    }

    companion object {

        private val logger = LoggerFactory.getLogger(ResourceHashKnownFileHeuristic::class.java)
    }
}
