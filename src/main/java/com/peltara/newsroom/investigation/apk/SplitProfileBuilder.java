/*
 * Builds one ApkSplit per split that ApkChecksumUtils reports for the installed package. Each
 * split gets its name and checksum, its file size, its source and public paths, whether an .odex
 * file sits beside it and whether it contains classes.dex. Checksums come from a lookup by package
 * name, while paths and sizes come from ApplicationInfo arrays read at the same index. The result
 * is an empty list when the investigation has no package or application info.
 */
package com.peltara.newsroom.investigation.apk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Pair;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.util.ApkChecksumUtils;
import com.peltara.commonplatform.Components;
import com.peltara.newsroom.investigation.ApkInvestigation;
import com.peltara.newsroom.util.ClassesDexDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.LoggerFactory;

/**
 * Helper to compile split APK information.
 */
public final class SplitProfileBuilder {
    public final ClassesDexDetector apkFileHelper;

    public SplitProfileBuilder() {
        this(new ClassesDexDetector(Components.from(AndroidCommonsComponent.class).logUtils()));
    }

    public SplitProfileBuilder(ClassesDexDetector apkFileHelper) {
        LoggerFactory.getLogger(SplitProfileBuilder.class);
        this.apkFileHelper = apkFileHelper;
    }

    /**
     * Returns a new mutable list; checksum order decides split order.
     */
    public final ArrayList<ApkSplit> buildSplitProfiles(ApkInvestigation apkInvestigation) {
        ArrayList<ApkSplit> splits = new ArrayList<>();

        PackageInfo packageInfo = apkInvestigation.packageInfo;
        ApplicationInfo appInfo = packageInfo != null ? packageInfo.applicationInfo : null;
        if(appInfo != null) {
            String packageName = appInfo.packageName;
            List<Pair<String, byte[]>> splitChecksums =
                    ApkChecksumUtils.Companion.getSplitChecksums(packageName);

            // Index i is used both in the checksum list and in splitPublicSourceDirs and
            // splitSourceDirs, so those arrays, when present, must be at least as long as the
            // checksum list and in the same order.
            for(int i = 0, l = splitChecksums.size(); i < l; i++) {
                String splitName = splitChecksums.get(i).first;
                byte[] splitChecksum = splitChecksums.get(i).second;
                // Size stays 0 when there are no public split paths or the file is missing.
                long splitSize = 0;
                if(appInfo.splitPublicSourceDirs != null) {
                    File file = new File(appInfo.splitPublicSourceDirs[i]);
                    if(file.exists()) {
                        splitSize = file.length();
                    }
                }
                // Absent path arrays yield empty strings instead of null paths.
                String publicPath = appInfo.splitPublicSourceDirs == null ? "" :
                        appInfo.splitPublicSourceDirs[i];
                String path = appInfo.splitSourceDirs == null ? "" : appInfo.splitSourceDirs[i];
                // A split is odexed when an .odex file with the same base name sits next to it.
                boolean isOdex;
                // For example, a public split path /data/app/x/split_a.apk is odexed when
                // /data/app/x/split_a.odex exists; a missing split file logs a warning and counts
                // as not odexed.
                if(appInfo.splitPublicSourceDirs != null) {
                    File apkFile = new File(appInfo.splitPublicSourceDirs[i]);
                    if(apkFile.exists()) {
                        String odexName = FilenameUtils.getBaseName(apkFile.getName()) + ".odex";
                        isOdex = new File(apkFile.getParentFile(), odexName).exists();
                    } else {
                        ClassesDexDetector.logger.warn(
                                "[isOdex] Aborting search for ODEX. APK does not exist: {}",
                                apkFileHelper.logUtils.getSanitizedFile(apkFile));
                        isOdex = false;
                    }
                } else {
                    isOdex = false;
                }
                // The classes.dex check uses the public path and is false when no public paths
                // exist.
                boolean hasClassesDex = appInfo.splitPublicSourceDirs == null ? false :
                        apkFileHelper.hasClassesDex(appInfo.splitPublicSourceDirs[i]);
                ApkSplit split = new ApkSplit(
                        splitChecksum, splitSize, splitName, path, publicPath,
                        isOdex, hasClassesDex);
                splits.add(split);
            }
        }
        return splits;
    }
}
