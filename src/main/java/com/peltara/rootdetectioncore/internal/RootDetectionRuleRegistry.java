/*
 * Holds firmware detection rules converted from the policy's OTA rules, and looks them up by
 * detection type. Rules load lazily on the first findRule call that finds the list empty. Both
 * loading and lookup synchronize on the class object, so all registries share one monitor.
 * isSelinuxRuleActive combines the SELINUX_GETENFORCE rule with its policy assessment to report
 * whether that rule is active.
 */
package com.peltara.rootdetectioncore.internal;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.commonplatform.BuildConfigWrapper;
import com.peltara.commonplatform.Components;
import com.peltara.policymanager.PolicyManager;
import com.peltara.policymanager.PolicyManagerComponent;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.ResponseKind;
import com.peltara.security.threatnet.policy.v3.rootdetection.FirmwareDetectionRules;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules registry which holds rules that can be used to enhance the rootdetection capabilities.
 */
public final class RootDetectionRuleRegistry {

    public static final Logger LOGGER = LoggerFactory.getLogger(RootDetectionRuleRegistry.class);
    public final List<RootDetectionRule> rules;
    public final BuildConfigWrapper buildConfigWrapper;
    public final PolicyManager policyManager;

    public RootDetectionRuleRegistry(ArrayList rules,
                                        BuildConfigWrapper buildConfigWrapper,
                                        PolicyManager policyManager) {
        this.rules = rules;
        this.buildConfigWrapper = buildConfigWrapper;
        this.policyManager = policyManager;
    }

    /**
     * The default wiring starts with an empty list and resolves the build config and policy
     * manager from the component registry.
     */
    public RootDetectionRuleRegistry() {
        this(new ArrayList(),
                Components.from(AndroidCommonsComponent.class).buildConfigWrapper(),
                Components.from(PolicyManagerComponent.class).policyManager());
    }

    /**
     * Appends to the list rather than replacing it, so it relies on findRule calling it only while
     * the list is empty. A rule that fromOtaRule cannot convert for the client's platform version
     * comes back null, and it is logged and skipped.
     */
    public final void loadRules() {
        for (FirmwareDetectionRules.FirmwareDetectionRule rule : policyManager.getFirmwareDetectionRules()) {
            RootDetectionRule detectionRule = RootDetectionRule.fromOtaRule(rule, buildConfigWrapper.getClientPlatformVersion());
            if (detectionRule != null) {
                rules.add(detectionRule);
            } else {
                LOGGER.warn("{} Unable to process OTA firmware rule: id {}", "[root-detection]", rule.getFirmwareId());
            }
        }
    }

    public final RootDetectionRule findRule(RootDetectionRule.DetectionType detectionType) {
        // Checked again inside the lock so that only one thread loads the rules. If the policy
        // yields no usable rules, the list stays empty and every later call tries to load again.
        if (rules.isEmpty()) {
            synchronized (RootDetectionRuleRegistry.class){
                if (rules.isEmpty()) {
                    loadRules();
                }
            }
        }
        RootDetectionRule found = null;
        synchronized (RootDetectionRuleRegistry.class) {
            // Returns the first rule of the type, in the order the policy supplied them, or null
            // if there is none.
            for (RootDetectionRule rule : rules) {
                if (rule.getDetectionType().equals(detectionType)) {
                    found = rule;
                    break;
                }
            }
        }
        return found;
    }

    public final boolean isSelinuxRuleActive() {
        RootDetectionRule.DetectionType type = RootDetectionRule.DetectionType.SELINUX_GETENFORCE;
        RootDetectionRule rule = findRule(type);
        if (rule == null) {
            return false;
        }
        Assessment assessment = policyManager.getAssessmentById(rule.getAssessmentId());
        if(assessment == null) {
            LOGGER.error("{} Cannot find assessment for {}. Either policy not loaded or assessment missing", "[root-detection]", type);
            return false;
        }
        // Active only when the rule is enabled and its assessment's response is neither IGNORE nor
        // NO_ACTION; a missing rule or a missing assessment gives false.
        return rule.getEnabled() && !ResponseKind.IGNORE.equals(assessment.getResponse()) && !ResponseKind.NO_ACTION.equals(assessment.getResponse());
    }
}
