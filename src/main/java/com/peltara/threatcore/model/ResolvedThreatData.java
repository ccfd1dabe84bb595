package com.peltara.threatcore.model;

import com.peltara.appssecurity.security.ResolvedThreat;
import com.peltara.change.events.threat.Classification;

import java.util.List;

/**
 * An app or file threat of the apps security database (SecurityDB) that was resolved on the device.
 */
public class ResolvedThreatData extends ThreatData {
    private final ResolvedThreat resolvedThreat;

    public ResolvedThreatData(ResolvedThreat resolvedThreat) {
        super(resolvedThreat.getResourceData().getUri(), resolvedThreat.getResourceData().getCreatedAt(), false,
                resolvedThreat.getResolvedAt(), resolvedThreat.getResourceData().getGuid(), null, 0,
                DetectionScope.LOCAL.getValue(), null);
        this.resolvedThreat = resolvedThreat;
    }

    public ResolvedThreat getResolvedThreat() {
        return resolvedThreat;
    }

    public List<Classification> getClassifications() {
        return OpenThreatData.classificationsOf(resolvedThreat.getResourceData().getAssessments());
    }

    @Override
    public DBThreatCategory getThreatCategory() {
        return DBThreatCategory.RESOLVED_SECURITY_DB;
    }
}
