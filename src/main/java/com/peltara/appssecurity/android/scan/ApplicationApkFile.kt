/*
 * Presents one APK of an installed app as a scannable file owned by a ScannableApplication, from
 * which it takes its name and signature data. The AndroidApkFile is built on first use and
 * parented to that application; signature hashes are computed once and kept by the
 * ApkSignatureCache.
 */
package com.peltara.appssecurity.android.scan

import com.peltara.appssecurity.android.scan.file.AndroidApkFile
import com.peltara.scan.file.BasicScannableFile

import java.io.File

internal class ApplicationApkFile @JvmOverloads constructor(
        @JvmField val path: String,
        @JvmField val baseApk: ScannableApplication,
        val apkFileManager: ApkSignatureCache = ApkSignatureCache()
                                                           ) :
        BasicScannableFile(path), ApkScannableResource {
    private val lazyApkFile = lazy {
        AndroidApkFile(path).also {
            it.setParent(baseApk)
        }
    }

    override fun close() {
        lazyApkFile.value.close()
        super.close()
    }

    override fun hasAccessibleFile(): Boolean {
        return File(path).canRead()
    }

    override fun openApkFile(): AndroidApkFile = lazyApkFile.value

    override fun getName(): String = baseApk.packageName

    override fun getSignatureHashes(): Array<ByteArray> {
        return apkFileManager.loadSignatureHashes(baseApk.packageName, baseApk.packageInfo.signatures)
    }

}
