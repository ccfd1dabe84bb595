package com.peltara.appssecurity.security;

import org.json.JSONObject;

import java.util.Date;

/**
 * A threat that went away (the app was removed or updated), with the time it was resolved.
 */
public class ResolvedThreat {
    private final ResourceData resourceData;
    private final Date resolvedAt;

    public ResolvedThreat(ResourceData resourceData, Date resolvedAt) {
        this.resourceData = resourceData;
        this.resolvedAt = resolvedAt;
    }

    public ResolvedThreat(String hash, String uri, JSONObject data, Long incidentId, Date createdAt, Date resolvedAt,
                          String displayName, String guid) {
        this(new ResourceData(hash, uri), resolvedAt);
        resourceData.setData(data);
        resourceData.setIncidentId(incidentId);
        resourceData.setCreatedAt(createdAt);
        resourceData.setDisplayName(displayName);
        resourceData.setGuid(guid);
    }

    public ResourceData getResourceData() {
        return resourceData;
    }

    public Date getResolvedAt() {
        return resolvedAt;
    }
}
