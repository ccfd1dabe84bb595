package com.peltara.newsroom.investigation.apk;

import android.content.pm.PackageInfo;

import com.peltara.newsroom.investigation.ApkInvestigation;

import java.io.File;
import java.util.List;

/**
 * First pass: a package no longer installed has its profile removed; an installed one gets the
 * size of its base APK.
 */
public final class PrimaryApkInvestigator implements ApkMaterialsInvestigator {
    @Override
    public void investigate(List<ApkInvestigation> investigations) {
        for (ApkInvestigation investigation : investigations) {
            PackageInfo info = investigation.packageInfo;
            if (info == null || info.applicationInfo == null || info.applicationInfo.sourceDir == null) {
                investigation.context.state = 3;
            } else {
                investigation.context.profileBuilder.size(new File(info.applicationInfo.sourceDir).length());
            }
        }
    }
}
