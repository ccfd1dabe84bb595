package com.peltara.androidcommons.util

import com.peltara.commonplatform.AndroidComponent
import com.peltara.commonplatform.Components
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * SHA-1 checksums of installed APK files.
 */
class ApkChecksumUtils {
    companion object {
        /** SHA-1 of the package's base APK, or null when the package or its file can't be read. */
        fun getBaseApkChecksum(packageName: String): ByteArray? {
            return try {
                val info = Components.from(AndroidComponent::class.java).context().packageManager
                    .getApplicationInfo(packageName, 0)
                sha1(File(info.publicSourceDir ?: info.sourceDir))
            } catch (e: Exception) {
                null
            }
        }

        private fun sha1(file: File): ByteArray {
            val digest = MessageDigest.getInstance("SHA-1")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(8192)
                var read = input.read(buffer)
                while (read >= 0) {
                    digest.update(buffer, 0, read)
                    read = input.read(buffer)
                }
            }
            return digest.digest()
        }
    }
}
