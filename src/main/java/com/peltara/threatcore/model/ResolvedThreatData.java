package com.peltara.threatcore.model;

import com.peltara.appssecurity.security.ResolvedThreat;

/**
 * An app threat of the security database that was resolved (the app removed or updated).
 */
public class ResolvedThreatData extends OpenThreatData {

    public ResolvedThreatData(ResolvedThreat resolvedThreat) {
        super(resolvedThreat.getResourceData(), resolvedThreat.getResolvedAt());
    }

    @Override
    public DBThreatCategory getThreatCategory() {
        return DBThreatCategory.RESOLVED_SECURITY_DB;
    }
}
