package com.peltara.sdkappsecurity.internal;

import com.peltara.androidcommons.util.URIUtils;
import com.peltara.appssecurity.security.ResourceData;
import com.peltara.appssecurity.util.SecurityUtils;
import com.peltara.sdkappsecurity.SdkAppSecurityStatus;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.ResponseKind;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns stored threats and knowledge-base values into the SDK's status types.
 */
public enum AppThreatTranslator {
    INSTANCE;

    public SdkAppSecurityStatus.File resourceDataToMaliciousFile(ResourceData resourceData, Long resolvedAt,
                                                                 boolean known) {
        Assessment assessment = resourceData.getFirstAssessment();
        return new SdkAppSecurityStatusImpl.MaliciousFileImpl(URIUtils.getPathOfUri(resourceData.getUri()),
                resourceData.getName(), getClassifications(resourceData.getAssessments()), getSeverity(assessment),
                resourceData.getGuid(), detectedAt(resourceData), resolvedAt,
                getSdkResponseType(assessment == null ? null : assessment.getResponse()), known);
    }

    public SdkAppSecurityStatus.App resourceDataToMaliciousApp(ResourceData resourceData, String signer, String path,
                                                               String version, Long resolvedAt, boolean known) {
        Assessment assessment = resourceData.getFirstAssessment();
        return new SdkAppSecurityStatusImpl.MaliciousAppImpl(URIUtils.getPathOfUri(resourceData.getUri()),
                resourceData.getName(), resourceData.getUri(), signer, path, version,
                getClassifications(resourceData.getAssessments()), resourceData.getGuid(), detectedAt(resourceData),
                resolvedAt, getSeverity(assessment),
                getSdkResponseType(assessment == null ? null : assessment.getResponse()), known);
    }

    private static long detectedAt(ResourceData resourceData) {
        return resourceData.getCreatedAt() == null ? System.currentTimeMillis() : resourceData.getCreatedAt().getTime();
    }

    public SdkAppSecurityStatus.Severity getSeverity(Assessment assessment) {
        if (assessment == null || assessment.getSeverity() == null) {
            return SdkAppSecurityStatus.Severity.NONE;
        }
        if (assessment.getSeverity().atLeast(Assessment.Severity.HIGH)) {
            return SdkAppSecurityStatus.Severity.HIGH;
        }
        if (assessment.getSeverity().atLeast(Assessment.Severity.MODERATE)) {
            return SdkAppSecurityStatus.Severity.MEDIUM;
        }
        return assessment.getSeverity().getValue() > 0 ? SdkAppSecurityStatus.Severity.LOW
                : SdkAppSecurityStatus.Severity.NONE;
    }

    public SdkAppSecurityStatus.ResponseKind getSdkResponseType(ResponseKind responseKind) {
        if (responseKind == null) {
            return SdkAppSecurityStatus.ResponseKind.NONE;
        }
        switch (responseKind) {
            case ALERT:
                return SdkAppSecurityStatus.ResponseKind.ALERT;
            case IGNORE:
            case IGNORED_SCAN:
                return SdkAppSecurityStatus.ResponseKind.IGNORE;
            case MONITOR:
                return SdkAppSecurityStatus.ResponseKind.MONITOR;
            case QUARANTINE:
                return SdkAppSecurityStatus.ResponseKind.QUARANTINE;
            case REMOVE:
                return SdkAppSecurityStatus.ResponseKind.REMOVE;
            case UPDATE:
                return SdkAppSecurityStatus.ResponseKind.UPDATE;
            default:
                return SdkAppSecurityStatus.ResponseKind.NONE;
        }
    }

    /** The classification of each assessment, by the known classification names. */
    public List<SdkAppSecurityStatus.Classification> getClassifications(List<Assessment> assessments) {
        List<SdkAppSecurityStatus.Classification> classifications = new ArrayList<SdkAppSecurityStatus.Classification>();
        for (Assessment assessment : assessments) {
            if (assessment == null) {
                continue;
            }
            SecurityUtils.KnownClassification known = SecurityUtils.KnownClassification.from(assessment.getClassification());
            String name = known == SecurityUtils.KnownClassification.UNKNOWN ? "UNKNOWN" : known.name().substring(3);
            if (known == SecurityUtils.KnownClassification.TC_VULNERABILITY) {
                name = "VULNERABILITY";
            }
            classifications.add(SdkAppSecurityStatus.Classification.valueOf(name));
        }
        return classifications;
    }
}
