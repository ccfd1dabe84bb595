package com.peltara.newsroom.investigation.apk;

import com.peltara.newsroom.investigation.ApkInvestigation;

import java.util.List;

/**
 * One pass over the APK investigations still in play: adds to their profiles or sets their state.
 */
public interface ApkMaterialsInvestigator {
    void investigate(List<ApkInvestigation> investigations);
}
