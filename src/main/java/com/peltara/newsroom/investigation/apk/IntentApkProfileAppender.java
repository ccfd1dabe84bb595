package com.peltara.newsroom.investigation.apk;

import com.peltara.newsroom.investigation.ApkInvestigation;

import java.util.List;

/**
 * Adds the split APKs of each package.
 */
public final class IntentApkProfileAppender implements ApkMaterialsInvestigator {
    private final SplitProfileBuilder splitProfileBuilder;

    public IntentApkProfileAppender(SplitProfileBuilder splitProfileBuilder) {
        this.splitProfileBuilder = splitProfileBuilder;
    }

    @Override
    public void investigate(List<ApkInvestigation> investigations) {
        for (ApkInvestigation investigation : investigations) {
            investigation.context.profileBuilder.splits(splitProfileBuilder.buildSplitProfiles(investigation));
        }
    }
}
