package com.peltara.newsroom.investigation.apk;

import com.peltara.newsroom.investigation.ApkInvestigation;

import java.util.List;

/**
 * A pass that checks each investigation on its own.
 */
public abstract class ApkCheck implements ApkMaterialsInvestigator {
    @Override
    public void investigate(List<ApkInvestigation> investigations) {
        for (ApkInvestigation investigation : investigations) {
            computeSha1(investigation);
        }
    }

    public abstract void computeSha1(ApkInvestigation investigation);
}
