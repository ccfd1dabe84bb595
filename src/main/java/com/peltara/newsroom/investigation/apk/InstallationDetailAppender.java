package com.peltara.newsroom.investigation.apk;

import com.peltara.newsroom.investigation.ApkInvestigation;

import java.util.List;

/**
 * Adds how and where each package is installed.
 */
public final class InstallationDetailAppender implements ApkMaterialsInvestigator {
    private final InstallationDetailsFactory factory;

    public InstallationDetailAppender(InstallationDetailsFactory factory) {
        this.factory = factory;
    }

    @Override
    public void investigate(List<ApkInvestigation> investigations) {
        for (ApkInvestigation investigation : investigations) {
            investigation.context.profileBuilder.installationDetails(
                    factory.buildInstallationDetails(investigation.packageInfo));
        }
    }
}
