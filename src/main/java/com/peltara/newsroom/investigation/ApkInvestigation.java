package com.peltara.newsroom.investigation;

import android.content.pm.PackageInfo;

import com.peltara.newsroom.investigation.apk.ApkProfile;

import java.net.URI;

/**
 * One installed package under investigation: its URI, stored profile (null if none), current
 * package info (null if no longer installed) and investigation state.
 */
public class ApkInvestigation {
    public final URI uri;
    public final ApkProfile profile;
    public final PackageInfo packageInfo;
    public final InvestigationContext context;

    public ApkInvestigation(URI uri, ApkProfile profile, PackageInfo packageInfo, InvestigationContext context) {
        this.uri = uri;
        this.profile = profile;
        this.packageInfo = packageInfo;
        this.context = context;
    }
}
