package com.peltara.threatcore.model;

import com.peltara.appssecurity.security.ResourceData;
import com.peltara.change.events.threat.Classification;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.threatcore.util.ThreatTypeDetector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An open app or file threat of the apps security database (SecurityDB), found on the device.
 */
public class OpenThreatData extends ThreatData {
    private final ResourceData resourceData;

    public OpenThreatData(ResourceData resourceData) {
        super(resourceData.getUri(), resourceData.getCreatedAt(), resourceData.isIgnored(), null,
                resourceData.getGuid(), null, resourceData.getDetectionAction(), DetectionScope.LOCAL.getValue(), null);
        this.resourceData = resourceData;
    }

    public ResourceData getResourceData() {
        return resourceData;
    }

    public List<Classification> getClassifications() {
        return classificationsOf(resourceData.getAssessments());
    }

    @Override
    public DBThreatCategory getThreatCategory() {
        return DBThreatCategory.OPEN_SECURITY_DB;
    }

    /**
     * @return the Classification named like each assessment's classification, UNKNOWN for others
     */
    static List<Classification> classificationsOf(List<Assessment> assessments) {
        List<Classification> result = new ArrayList<>();
        if (assessments != null) {
            for (Assessment assessment : assessments) {
                result.add(assessment.getClassification() == null ? Classification.UNKNOWN
                        : ThreatTypeDetector.classificationOf(
                                assessment.getClassification().getInternalName().toUpperCase(Locale.US)));
            }
        }
        return result;
    }
}
