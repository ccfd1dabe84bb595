package com.peltara.appssecurity.security.warning;

import com.peltara.appssecurity.android.scan.ScanHeuristic;
import com.peltara.scan.IScannableResource;
import com.peltara.security.threatnet.kb.Assessment;

import java.util.Date;
import java.util.List;

/**
 * One detection of a threat in a resource, under the incident id and guid it is stored with.
 */
public class Incident {
    private final Long incidentId;
    private final String incidentGuid;
    private final IScannableResource resource;
    private final ScanHeuristic scanHeuristic;
    private final int heuristicId;
    private final Date createdAt;
    private final List<Assessment> assessments;

    public Incident(Long incidentId, String incidentGuid, IScannableResource resource, ScanHeuristic scanHeuristic,
                    int heuristicId, Date createdAt, List<Assessment> assessments) {
        this.incidentId = incidentId;
        this.incidentGuid = incidentGuid;
        this.resource = resource;
        this.scanHeuristic = scanHeuristic;
        this.heuristicId = heuristicId;
        this.createdAt = createdAt;
        this.assessments = assessments;
    }

    public Long getIncidentId() {
        return incidentId;
    }

    public String getIncidentGuid() {
        return incidentGuid;
    }

    public IScannableResource getResource() {
        return resource;
    }

    public ScanHeuristic getScanHeuristic() {
        return scanHeuristic;
    }

    public int getHeuristicId() {
        return heuristicId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Assessment getFirstAssessment() {
        return assessments.isEmpty() ? null : assessments.get(0);
    }

    public List<Assessment> getAllAssessments() {
        return assessments;
    }
}
