/*
 * Replaces the base background-activity check with one based on the host app's own target SDK and
 * the device's OS version, while passing the other collaborators through to the base class.
 */
package com.peltara.sdkcoresecurity.internal

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import com.peltara.androidcommons.util.AndroidVersionUtils
import com.peltara.androidcommons.util.BackgroundActivityChecker
import com.peltara.androidcommons.util.PackageUtils
import com.peltara.androidcommons.util.ProcessUtils
import com.peltara.commonplatform.BuildConfigWrapper

internal class SdkBackgroundActivityChecker(
    val context: Context,
    val packageUtils: PackageUtils,
    buildConfigWrapper: BuildConfigWrapper,
    val androidVersionUtils: AndroidVersionUtils,
    activityManager: ActivityManager,
    processUtils: ProcessUtils
) :
    BackgroundActivityChecker(
        packageUtils,
        buildConfigWrapper,
        androidVersionUtils,
        activityManager,
        processUtils
    ) {


    /**
     * True only when the package's ApplicationInfo is found, its targetSdkVersion is at least 26
     * (Android 8.0 Oreo), and the device runs Oreo or later. A missing ApplicationInfo gives
     * false.
     */
    override fun isBackgroundActivityDisabled(): Boolean {
        val applicationInfo: ApplicationInfo? = packageUtils.getApplicationInfo(context.packageName, 0)
        return (applicationInfo != null) && (applicationInfo.targetSdkVersion >= 26) && androidVersionUtils.isOreoAndAbove()
    }

}
