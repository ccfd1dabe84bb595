/*
 * Turns an Android PackageInfo into an InstallationDetails record. It collects the installer
 * package name through PackageUtils, plus the install and update times, the source and public
 * paths, the flags and the enabled state from ApplicationInfo. It also checks the file system for
 * an .odex file beside the APK and asks ClassesDexDetector whether the APK contains classes.dex.
 * The two trailing flags of the record are always passed as false here.
 */
package com.peltara.newsroom.investigation.apk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.util.PackageUtils;
import com.peltara.commonplatform.Components;
import com.peltara.newsroom.util.ClassesDexDetector;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * Factory to build and compute details based on PackageInfo.
 */
public final class InstallationDetailsFactory {
    public static final Logger logger = LoggerFactory.getLogger(InstallationDetailsFactory.class);

    public final ClassesDexDetector apkFileHelper;
    public final PackageUtils packageUtils;

    /**
     * Default wiring takes the log and package utilities from the AndroidCommonsComponent
     * registered in Components.
     */
    public InstallationDetailsFactory() {
        this(
                new ClassesDexDetector(Components.from(AndroidCommonsComponent.class).logUtils()),
                Components.from(AndroidCommonsComponent.class).packageUtils());
    }

    public InstallationDetailsFactory(ClassesDexDetector apkFileHelper, PackageUtils packageUtils) {
        this.apkFileHelper = apkFileHelper;
        this.packageUtils = packageUtils;
    }

    /**
     * packageInfo and its applicationInfo must be non-null, because their fields are read without
     * checks.
     */
    public final InstallationDetails buildInstallationDetails(PackageInfo packageInfo) {
        String installerPackageName;

        try {
            // An IllegalArgumentException from the installer lookup is absorbed and the installer
            // becomes null, so details are still produced.
            installerPackageName = packageUtils.getInstallerPackageName(packageInfo.packageName);
        } catch(IllegalArgumentException e) {
            installerPackageName = null;
        }
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        long firstInstallTime = packageInfo.firstInstallTime;
        long lastUpdateTime = packageInfo.lastUpdateTime;
        String path = applicationInfo.sourceDir;
        String publicPath = applicationInfo.publicSourceDir;
        boolean enabled = applicationInfo.enabled;
        int flags = applicationInfo.flags;
        // An APK is odexed when an .odex file with the same base name sits next to it.
        File apkFile = new File(path);
        boolean isOdex;
        // When the APK is missing, a warning is logged with the sanitized path and isOdex is
        // false, without looking for the .odex file.
        if(!apkFile.exists()) {
            ClassesDexDetector.logger.warn(
                    "[isOdex] Aborting search for ODEX. APK does not exist: {}",
                    apkFileHelper.logUtils.getSanitizedFile(apkFile));
            isOdex = false;
        } else {
            // For example, /data/app/x/base.apk is odexed when /data/app/x/base.odex exists.
            String odexName = FilenameUtils.getBaseName(apkFile.getName()) + ".odex";
            isOdex = new File(apkFile.getParentFile(), odexName).exists();
        }
        // The classes.dex check uses the same sourceDir as the odex check.
        boolean hasClassesDex = apkFileHelper.hasClassesDex(applicationInfo.sourceDir);
        return new InstallationDetails(
                installerPackageName,
                firstInstallTime,
                lastUpdateTime,
                path,
                publicPath,
                flags,
                enabled,
                isOdex,
                hasClassesDex,
                false,
                false);
    }
}
