/*
 * Caches, per instance, hashes (via HashUtils.SHA1) of an app's certificate signatures and its
 * base APK checksum, each computed on the first request and kept in a field. Later calls return
 * the cached value whatever packageName they pass, so one instance holds values for a single app.
 * Certificate parsing or hashing failures are logged with a sanitized package name and cached as
 * an empty array, so they are not retried. Returned arrays are clones: the outer signature array
 * is copied, but its inner byte arrays are shared with the cache.
 */
package com.peltara.appssecurity.android.scan

import android.content.pm.Signature

import com.peltara.androidcommons.util.ApkChecksumUtils
import com.peltara.appssecurity.util.LogUtils
import com.peltara.javacommons.util.HashUtils
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory

import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertPathBuilderException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

internal class ApkSignatureCache {
    val logger: Logger = LoggerFactory.getLogger(ApkSignatureCache::class.java)
    private var signatureHashes: Array<ByteArray>? = null
    private var baseApkChecksum: ByteArray? = null

    fun loadSignatureHashes(packageName: String, signatures: Array<Signature>?): Array<ByteArray> {
        if (signatureHashes == null) {
            signatureHashes = if (signatures != null) {
                try {
                    hashSignatures(signatures)
                } catch (e: CertPathBuilderException) {
                    failSignatures("Could not process signatures on {} because the certificate could not be accessed",
                            packageName, e)
                } catch (e: CertificateException) {
                    failSignatures("Could not process signatures on {} because the certificate could not be parsed",
                            packageName, e)
                } catch (e: SecurityException) {
                    failSignatures("Could not process signatures on {} because the signature could not be accessed",
                            packageName, e)
                } catch (e: FileNotFoundException) {
                    // Kept above the IOException catch, its superclass, so a missing file gets its
                    // own message.
                    failSignatures("Could not process signatures on {} because the signature could not be found",
                            packageName, e)
                } catch (e: NoSuchAlgorithmException) {
                    failSignatures("Could not process signatures on {} because no such hash algorithm",
                            packageName, e)
                } catch (e: IOException) {
                    failSignatures("Could not process signatures on {} because there was a problem with io", packageName, e)
                }
            } else {
                // A null signatures array is cached as empty too, so later calls get an empty
                // result even if they pass signatures.
                arrayOf()
            }
        }
        // The !! cannot fail: every branch above assigns a non-null array.
        return signatureHashes?.clone()!!
    }

    @Throws(CertificateException::class, NoSuchAlgorithmException::class, IOException::class)
    private fun hashSignatures(signatures: Array<Signature>): Array<ByteArray> {
        // Slots start empty and are filled in signature order, so hash i belongs to signatures[i].
        val hashes: Array<ByteArray> = Array(signatures.size) { _ -> ByteArray(0) }
        val certFactory = CertificateFactory.getInstance("X.509")
        for (i in signatures.indices) {
            val cert = certFactory.generateCertificate(
                    ByteArrayInputStream(signatures[i].toByteArray()))
            // The hashed bytes are the certificate's own signature field, not its whole encoding.
            hashes[i] = HashUtils.SHA1((cert as X509Certificate).signature)
        }
        return hashes
    }

    private fun failSignatures(message: String, packageName: String?, e: Exception): Array<ByteArray> {
        logger.error(message, LogUtils.getSanitizedPackageName(packageName), e)
        return arrayOf()
    }

    fun getFileHash(packageName: String, apkPath: String): ByteArray? {
        if (baseApkChecksum == null) {
            // If the checksum comes back null the field stays null and the next call tries again.
            baseApkChecksum = ApkChecksumUtils.getBaseApkChecksum(packageName)
        }
        return baseApkChecksum?.clone()
    }
}
