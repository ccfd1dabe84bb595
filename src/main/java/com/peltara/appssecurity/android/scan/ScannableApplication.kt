/*
 * Wraps an installed app's PackageInfo as a scannable resource, loading label, description and
 * icon from the PackageManager on first request and keeping them in fields. The base APK is opened
 * through openApkFile and released by close, which finalize calls if a file was left open.
 * Signature hashes and the base APK checksum come from an ApkSignatureCache. A scan counter starts
 * at the split count plus one; each updateScanProgress call lowers it and adds the assertions, and
 * scanning counts as in progress while it stays above zero. Equality and hash code use only the
 * package name.
 */
package com.peltara.appssecurity.android.scan

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

import com.peltara.androidcommons.util.AndroidVersionUtils
import com.peltara.androidcommons.util.URIUtils
import com.peltara.appssecurity.android.scan.file.AndroidApkFile
import com.peltara.appssecurity.util.PackageUtils
import com.peltara.javacommons.util.HashUtils
import com.peltara.scan.BasicScannableResource
import com.peltara.scan.IAssertion
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory

import java.io.File

/**
 * Encapsulates a Scannable resource representing an installed Android application.
 * <br></br>
 * This saves quite a few accesses to the PackageDatabase
 *
 * @param packageInfo The handle on the underlying Android app.
 */
open class ScannableApplication internal constructor(val packageInfo: PackageInfo,
                                                     private val packageManager: PackageManager,
                                                     private val logger: Logger,
                                                     private val packageUtils: PackageUtils,
                                                     private val versionUtils: AndroidVersionUtils,
                                                     private val signatureCache: ApkSignatureCache,
                                                     private val assertionList: ArrayList<IAssertion>) :
        BasicScannableResource(URIUtils.getAppUriFromPackageName(packageInfo.packageName)), ApkScannableResource {

    /**
     * Supplies default collaborators, giving each instance its own ApkSignatureCache and an empty
     * assertion list.
     */
    constructor(info: PackageInfo, manager: PackageManager) : this(info, manager,
            LoggerFactory.getLogger(ScannableApplication::class.java), PackageUtils.getInstance(),
            AndroidVersionUtils(), ApkSignatureCache(), ArrayList())

    private var label: CharSequence? = null
    private var description: CharSequence? = null
    private var icon: Drawable? = null
    /**
     * Non-null only while the base APK is open: openApkFile sets it, close clears it, and finalize
     * checks it to spot a file left open.
     */
    private var apkFile: AndroidApkFile? = null
    // Base APK plus every split APK still waiting for its scan result
    private var pendingScanCount = splitSourceDirs.size + 1
    /**
     * The !! here and in the other applicationInfo accesses throws NullPointerException when
     * PackageInfo has no applicationInfo.
     */
    val apkPath: String
        get() = packageInfo.applicationInfo!!.publicSourceDir

    override fun getName(): String {
        if (label == null) {
            label = packageInfo.applicationInfo!!.loadLabel(packageManager)
        }
        return label?.toString() ?: ""
    }

    /**
     * @return The apk size, or 0 if the apk can't be read
     */
    val apkSize: Long
        get() {
            val file = File(packageInfo.applicationInfo!!.publicSourceDir)
            // An unreadable APK reports size 0 instead of throwing.
            return if (file.canRead()) file.length() else 0
        }

    /**
     * @return Whether the base apk can be read
     */
    override fun hasAccessibleFile(): Boolean {
        return File(packageInfo.applicationInfo!!.publicSourceDir).canRead()
    }

    fun getDescription(): String {
        if (description == null) {
            description = packageInfo.applicationInfo!!.loadDescription(packageManager)
        }
        return description?.toString() ?: ""
    }

    fun getIcon(): Drawable? {
        if (icon == null) {
            icon = packageInfo.applicationInfo!!.loadIcon(packageManager)
        }
        return icon
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        // Instances with the same package name are equal even if their PackageInfo differs, which
        // matches hashCode.
        return if (other == null || other !is ScannableApplication) {
            false
        } else packageName == other.packageName
    }

    @Throws(Throwable::class)
    protected fun finalize() {
        if (apkFile != null) {
            // This should never be called. If it is, we have a resource leak
            logger.warn("ScannableApplication.finalize() called with open ApkFile. Please fix.")
            close()
        }
    }

    /**
     * Delegates to the cache, so the checksum is computed once per cache.
     */
    val fileHash: ByteArray?
        get() = signatureCache.getFileHash(packageName, packageInfo.applicationInfo!!.publicSourceDir)

    val installedSource: String
        get() = packageUtils.getInstalledSource(
                packageUtils.getInstallerPackageName(packageName))

    /**
     * @return a string to uniquely identify this application
     */
    override fun getUri(): String = URIUtils.getAppUriFromPackageName(packageName)

    override fun getSignatureHashes(): Array<ByteArray> {
        return signatureCache.loadSignatureHashes(packageName, packageInfo.signatures)
    }

    val signatureSetHash: String
        get() = getSignatureSetHash("")

    fun getSignatureSetHash(salt: String?): String {
        return HashUtils.getSignatureSetHash(signatureHashes, salt)
    }

    val splitSourceDirs: Array<String>
        get() = if (versionUtils.isLollipopAndAbove) {
            packageInfo.applicationInfo!!.splitPublicSourceDirs
        } else {
            null
        } ?: arrayOf<String>()

    override fun toString(): String {
        return getUri()
    }

    val packageName: String
        get() = packageInfo.packageName

    val version: String
        get() {
            // A missing versionName reads as an empty string.
            val ret: String = packageInfo.versionName ?: ""
            return ret
        }

    val versionCode: Int
        get() = packageInfo.versionCode

    override fun hashCode(): Int {
        return packageName.hashCode()
    }

    override fun close() {
        if (apkFile != null) {
            apkFile?.close()
            // Clearing the field lets a later openApkFile create a fresh file and keeps finalize
            // from warning.
            apkFile = null
        }
        super.close()
    }

    override fun openApkFile(): AndroidApkFile {
        if (apkFile == null) {
            apkFile = AndroidApkFile(apkPath)
            apkFile?.setParent(this)
        }
        return apkFile!!
    }

    /**
     * Exposes the live list, so later updateScanProgress calls show up in what callers already
     * hold.
     */
    val assertions: List<IAssertion>
        get() = assertionList

    fun scanningBaseApkAndSplitsInProgress(): Boolean {
        // Stays true until updateScanProgress has run once per APK or ignoreSplitsScan sets the
        // count to zero; extra updates push it below zero, which still reads as done.
        return pendingScanCount > 0
    }

    fun updateScanProgress(assertions: List<IAssertion>) {
        // Each call counts one finished APK, whether or not it produced assertions.
        pendingScanCount--
        assertionList.addAll(assertions)
    }

    /**
     * Marks the whole scan done at once; assertions already added stay in the list.
     */
    fun ignoreSplitsScan() {
        pendingScanCount = 0
    }
}
