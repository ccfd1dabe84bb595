package com.peltara.newsroom.investigation.apk;

import com.peltara.newsroom.investigation.ApkInvestigation;

import java.util.List;

/**
 * Last pass: a profile equal to the stored one is left unchanged rather than stored again.
 */
public final class PostPassInvestigator implements ApkMaterialsInvestigator {
    @Override
    public void investigate(List<ApkInvestigation> investigations) {
        for (ApkInvestigation investigation : investigations) {
            if (investigation.profile != null && investigation.profile.equals(investigation.context.profileBuilder.build())) {
                investigation.context.state = 2;
            }
        }
    }
}
