package com.peltara.threatcore.model;

import com.peltara.appssecurity.security.ResourceData;
import com.peltara.change.events.threat.Classification;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.threatcore.util.ThreatTypeDetector;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An open app threat of the security database: a resource (app or file) with its assessments.
 */
public class OpenThreatData extends ThreatData {
    private final List<Classification> classifications = new ArrayList<>();

    public OpenThreatData(ResourceData resource) {
        this(resource, null);
    }

    OpenThreatData(ResourceData resource, Date closedAt) {
        super(resource.getUri(), resource.getCreatedAt(), resource.isIgnored(), closedAt, resource.getGuid(),
                null, 0, DetectionScope.LOCAL.getValue(), severityOf(resource));
        if (resource.getAssessments() != null) {
            for (Assessment assessment : resource.getAssessments()) {
                classifications.add(assessment.getClassification() == null ? Classification.UNKNOWN
                        : ThreatTypeDetector.classificationOf(assessment.getClassification().getInternalName()));
            }
        }
    }

    private static String severityOf(ResourceData resource) {
        Assessment first = resource.getFirstAssessment();
        return first == null || first.getSeverity() == null ? null : String.valueOf(first.getSeverity());
    }

    public List<Classification> getClassifications() {
        return classifications;
    }

    @Override
    public DBThreatCategory getThreatCategory() {
        return DBThreatCategory.OPEN_SECURITY_DB;
    }
}
