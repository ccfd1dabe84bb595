package com.peltara.threatcore.model;

import com.peltara.change.events.threat.Classification;
import com.peltara.threatcore.util.ThreatTypeDetector;

import java.util.Date;
import java.util.Locale;

/**
 * An installed app that the server's policy blacklists; one row of blacklisted_threats.
 */
public class BlacklistedAppThreatData extends ThreatData {
    private final String appName;
    private final String packagePath;
    private final String type;
    private final String details;
    private final String description;
    private final int response;
    private final String packageName;
    private final String appVersion;
    private final String appSigner;

    public BlacklistedAppThreatData(String uri, String appName, String packagePath, Date detectedAt,
                                    boolean userIgnored, Date closedAt, String guid, String type,
                                    String details, int actionType, String description, int response,
                                    String severity, String packageName, String appVersion,
                                    String appSigner) {
        super(uri, detectedAt, userIgnored, closedAt, guid, null, actionType,
                DetectionScope.REMOTE.getValue(), severity);
        this.appName = appName;
        this.packagePath = packagePath;
        this.type = type;
        this.details = details;
        this.description = description;
        this.response = response;
        this.packageName = packageName;
        this.appVersion = appVersion;
        this.appSigner = appSigner;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getType() {
        return type;
    }

    /**
     * @return the Classification named like the type, UNKNOWN when none is
     */
    public Classification getClassification() {
        return ThreatTypeDetector.classificationOf(type == null ? null : type.toUpperCase(Locale.US));
    }

    @Override
    public DBThreatCategory getThreatCategory() {
        return DBThreatCategory.BLACKLISTED_APP;
    }
}
