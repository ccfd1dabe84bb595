package com.peltara.threatcore.model;

import com.peltara.threatcore.IThreatData;

import java.util.Date;

/**
 * Fields common to the threats of the threat store. The customized title and body are filled from
 * the device config when a threat is loaded for display.
 */
public abstract class ThreatData implements IThreatData {
    private final String uri;
    private final Date detectedAt;
    private final boolean userIgnored;
    private final Date closedAt;
    private final String threatGuid;
    private final String localGuid;
    private final int actionType;
    private final int detectionScope;
    private final String severity;
    private String customizedMessageTitle;
    private String customizedMessageBody;

    public ThreatData(String uri, Date detectedAt, boolean userIgnored, Date closedAt, String threatGuid,
                      String localGuid, int actionType, int detectionScope, String severity) {
        this.uri = uri;
        this.detectedAt = detectedAt;
        this.userIgnored = userIgnored;
        this.closedAt = closedAt;
        this.threatGuid = threatGuid;
        this.localGuid = localGuid;
        this.actionType = actionType;
        this.detectionScope = detectionScope;
        this.severity = severity;
    }

    @Override
    public String getUri() {
        return uri;
    }

    public Date getDetectedAt() {
        return detectedAt;
    }

    @Override
    public boolean isUserIgnored() {
        return userIgnored;
    }

    /**
     * @return when the threat was resolved, or null while it is open
     */
    public Date getClosedAt() {
        return closedAt;
    }

    @Override
    public String getThreatGuid() {
        return threatGuid;
    }

    public String getLocalGuid() {
        return localGuid;
    }

    @Override
    public int getActionType() {
        return actionType;
    }

    public int getDetectionScope() {
        return detectionScope;
    }

    public String getSeverity() {
        return severity;
    }

    public String getCustomizedMessageTitle() {
        return customizedMessageTitle;
    }

    public void setCustomizedMessageTitle(String customizedMessageTitle) {
        this.customizedMessageTitle = customizedMessageTitle;
    }

    public String getCustomizedMessageBody() {
        return customizedMessageBody;
    }

    public void setCustomizedMessageBody(String customizedMessageBody) {
        this.customizedMessageBody = customizedMessageBody;
    }
}
