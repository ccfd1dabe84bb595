package com.peltara.appssecurity.security.appintel;

import com.peltara.appssecurity.android.scan.ScannableManifest;
import com.peltara.appssecurity.security.ResourceData;
import com.peltara.commonplatform.Components;
import com.peltara.policymanager.PolicyManagerComponent;

/**
 * Decides whether a resource goes through the local policy or keeps the verdict stored for it.
 */
public final class AppIntelHelper {
    private AppIntelHelper() {
    }

    /**
     * True when the local policy must process this revision: nothing is stored for it, its hash
     * changed, or its stored verdict is neither the cloud's (app intel) nor from the current
     * policy version. False when the stored assessments stand.
     */
    public static boolean isAppIntelProcessed(ResourceData resourceData, String hash) {
        if (resourceData == null || hash == null || !hash.equals(resourceData.getFileHash())) {
            return true;
        }
        if (resourceData.getHeuristicId() == ScannableManifest.APP_INTEL_SOURCE && resourceData.getPolicyVersion() != 0) {
            return false;
        }
        return resourceData.getPolicyVersion()
                != Components.from(PolicyManagerComponent.class).policyManagerProvider().getSecurityV3PolicyVersion();
    }
}
