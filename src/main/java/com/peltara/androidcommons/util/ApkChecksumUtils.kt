package com.peltara.androidcommons.util

import android.util.Pair
import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.commonplatform.Components
import com.peltara.javacommons.util.HashUtils

/**
 * SHA-1 checksums of an installed package's APK files.
 */
class ApkChecksumUtils {
    companion object {
        /** SHA-1 of the package's base APK; null when the package is not installed. */
        fun getBaseApkChecksum(packageName: String): ByteArray? {
            val info = applicationInfo(packageName) ?: return null
            return HashUtils.SHA1(info.sourceDir)
        }

        /** Name and SHA-1 of each split APK of the package, in the order the package lists them. */
        fun getSplitChecksums(packageName: String): List<Pair<String, ByteArray>> {
            val info = applicationInfo(packageName) ?: return emptyList()
            val dirs = info.splitSourceDirs ?: return emptyList()
            val names = info.splitNames
            return dirs.mapIndexed { i, dir -> Pair(names?.getOrNull(i) ?: dir, HashUtils.SHA1(dir)) }
        }

        private fun applicationInfo(packageName: String) = try {
            Components.from(AndroidCommonsComponent::class.java).packageManager()
                .getApplicationInfo(packageName, 0)
        } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
            null
        }
    }
}
