package com.peltara.policymanager;

import android.content.Context;

import com.peltara.commonplatform.Components;
import com.peltara.commonsecurity.CommonSecurityComponent;
import com.peltara.policymanager.internal.PolicyDownloader;
import com.peltara.policymanager.internal.PolicyInstaller;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.KnowledgeBase;
import com.peltara.security.threatnet.policy.v3.ExtendedHeuristicRules;
import com.peltara.security.threatnet.policy.v3.VpnExclusions;
import com.peltara.security.threatnet.policy.v3.rootdetection.FirmwareDetectionRules;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import org.apache.tika.mime.MediaType;

import java.util.Collections;
import java.util.List;

/**
 * The security policy the scanners use: loads the installed policy and updates it over the air.
 */
public class PolicyManager {
    private static final Logger LOG = LoggerFactory.getLogger(PolicyManager.class);
    private final Context context;
    private volatile PolicyDownloader downloader;

    /** Outcome of an update check: successful when the check ran and any newer policy installed. */
    public static final class UpdateResult {
        private final boolean successful;
        private final boolean updated;

        UpdateResult(boolean successful, boolean updated) {
            this.successful = successful;
            this.updated = updated;
        }

        public boolean isSuccessful() {
            return successful;
        }

        public boolean isUpdated() {
            return updated;
        }
    }

    public PolicyManager(Context context) {
        this.context = context;
    }

    public boolean isPolicyLoaded() {
        return PolicyInstaller.getInstance().loaded;
    }

    public boolean ensurePolicyIsLoaded() {
        return PolicyInstaller.getInstance().ensurePolicyLoaded();
    }

    public InMemorySecurityPolicy getSecurityPolicy() {
        return PolicyInstaller.getInstance().policy;
    }

    /**
     * Asks the OTA service for the latest policy version and installs it when it is newer than
     * the installed one. Not on the main thread.
     */
    public UpdateResult updatePolicyIfAvailable(String reason) {
        if (!Components.from(CommonSecurityComponent.class).runtimeConfig().isOtaEnabled()) {
            LOG.info("[policy-manager] OTA disabled, no update check ({})", reason);
            return new UpdateResult(false, false);
        }
        PolicyDownloader downloader = downloader();
        if (!downloader.networkChecker.isNetworkAvailable()) {
            return new UpdateResult(false, false);
        }
        ensurePolicyIsLoaded();
        long installed = downloader.policyManagerProvider.getSecurityV3PolicyVersion();
        try {
            long latest = downloader.fetchLatestVersion(installed);
            if (latest <= installed) {
                LOG.debug("[policy-manager] policy {} is current ({})", installed, reason);
                return new UpdateResult(true, false);
            }
            downloader.downloadPolicy(installed, latest);
        } catch (Exception e) {
            LOG.error("[policy-manager] policy update failed (" + reason + ")", e);
            return new UpdateResult(false, false);
        }
        boolean updated = downloader.policyManagerProvider.getSecurityV3PolicyVersion() != installed;
        return new UpdateResult(updated, updated);
    }

    public Assessment getAssessmentById(long id) {
        return KnowledgeBase.getInstance().getAssessmentById(id);
    }

    /** The installed policy's firmware (root) detection rules; none before a policy is loaded. */
    public List<FirmwareDetectionRules.FirmwareDetectionRule> getFirmwareDetectionRules() {
        InMemorySecurityPolicy policy = getSecurityPolicy();
        return policy == null ? Collections.emptyList() : policy.getFirmwareDetectionRules();
    }

    public List<ExtendedHeuristicRules.ExtendedHeuristicRule> getExtendedFirmwareDetectionRules() {
        InMemorySecurityPolicy policy = getSecurityPolicy();
        return policy == null ? Collections.emptyList() : policy.getExtendedFirmwareDetectionRules();
    }

    /** Packages kept out of the VPN while it takes a private IP; none before a policy is loaded. */
    public List<VpnExclusions.VpnExclusion> getPrivateIpVpnExclusions() {
        InMemorySecurityPolicy policy = getSecurityPolicy();
        return policy == null ? Collections.emptyList() : policy.getPrivateIpVpnExclusions();
    }

    public List<VpnExclusions.VpnExclusion> getNonPrivateIpVpnExclusions() {
        InMemorySecurityPolicy policy = getSecurityPolicy();
        return policy == null ? Collections.emptyList() : policy.getNonPrivateIpVpnExclusions();
    }

    /** The media type the policy's file types give a path, by its name. */
    public MediaType getMediaType(String path) {
        InMemorySecurityPolicy policy = getSecurityPolicy();
        return policy == null ? MediaType.OCTET_STREAM : policy.getTikaDetector().getMimeType(path).getType();
    }

    private PolicyDownloader downloader() {
        if (downloader == null) {
            downloader = new PolicyDownloader(context);
        }
        return downloader;
    }
}
