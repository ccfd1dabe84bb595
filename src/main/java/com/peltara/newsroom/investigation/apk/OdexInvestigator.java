package com.peltara.newsroom.investigation.apk;

import com.peltara.newsroom.investigation.ApkInvestigation;

import java.util.List;

/**
 * Marks installations whose compiled code sits in the oat directory as odex.
 */
public final class OdexInvestigator implements ApkMaterialsInvestigator {
    private final OdexFileUpdater odexFileUpdater;

    public OdexInvestigator(OdexFileUpdater odexFileUpdater) {
        this.odexFileUpdater = odexFileUpdater;
    }

    @Override
    public void investigate(List<ApkInvestigation> investigations) {
        for (ApkInvestigation investigation : investigations) {
            ApkProfile.Builder builder = investigation.context.profileBuilder;
            if (builder.installationDetails != null) {
                builder.installationDetails(odexFileUpdater.update(builder.installationDetails));
            }
        }
    }
}
