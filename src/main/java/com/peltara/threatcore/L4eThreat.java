package com.peltara.threatcore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.peltara.androidcommons.util.Iso8601Date;
import com.peltara.threatcore.db.ThreatStates;

import java.text.ParseException;
import java.util.List;

/**
 * A threat as the server's threat feed reports it, read from its JSON with Gson. Dates are ISO
 * 8601 text.
 */
public class L4eThreat {
    @SerializedName("guid")
    private String threatGuid;
    @SerializedName("threat_id")
    private long threatId;
    /** application, file, configuration, os or network */
    @SerializedName("type")
    private String type;
    /** e.g. blacklisted_app or sideloaded_app */
    @SerializedName("l4e_classification")
    private String lesClassification;
    /** the Classification value */
    @SerializedName("l4e_classification_enum")
    private Integer lesClassificationEnum;
    @SerializedName("l4e_classification_details")
    private JsonObject lesClassificationDetails;
    @SerializedName("action")
    private ActionType actionType;
    @SerializedName("open")
    private boolean open;
    @SerializedName("package_name")
    private String packageName;
    @SerializedName("app_name")
    private String appName;
    @SerializedName("path")
    private String fileSystemPath;
    @SerializedName("detected_at")
    private String detectedAt;
    @SerializedName("closed_at")
    private String closedAt;
    @SerializedName("description")
    private String description;
    @SerializedName("severity")
    private String severity;
    @SerializedName("response")
    private int response;
    @SerializedName("policy_violations")
    private List<String> policyViolations;

    public enum ActionType {
        @SerializedName("notify")
        NOTIFY(1);

        private final int numberVal;

        ActionType(int numberVal) {
            this.numberVal = numberVal;
        }

        public int getNumberVal() {
            return numberVal;
        }
    }

    /**
     * The classification details object; toString gives its JSON.
     */
    public static final class ClassificationDetails {
        private final JsonObject json;

        ClassificationDetails(JsonObject json) {
            this.json = json;
        }

        public String getVersion() {
            return string("version");
        }

        public String getSigner() {
            return string("signer");
        }

        private String string(String name) {
            JsonElement element = json.get(name);
            return element == null || element.isJsonNull() ? null : element.getAsString();
        }

        @Override
        public String toString() {
            return json.toString();
        }
    }

    public String getThreatGuid() {
        return threatGuid;
    }

    public long getThreatId() {
        return threatId;
    }

    public String getType() {
        return type;
    }

    public String getLesClassification() {
        return lesClassification;
    }

    public Integer getLesClassificationEnum() {
        return lesClassificationEnum;
    }

    public ClassificationDetails getLesClassificationDetails() {
        return lesClassificationDetails == null ? null : new ClassificationDetails(lesClassificationDetails);
    }

    public ActionType getActionType() {
        return actionType;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * @return the blacklisted_threats state code: active while open, resolved once closed
     */
    public int getState() {
        return open ? ThreatStates.code(1) : ThreatStates.code(3);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getFileSystemPath() {
        return fileSystemPath;
    }

    public Iso8601Date getDetectedAt() {
        return date(detectedAt);
    }

    public Iso8601Date getClosedAt() {
        return date(closedAt);
    }

    public String getDescription() {
        return description;
    }

    public String getSeverity() {
        return severity;
    }

    public int getResponse() {
        return response;
    }

    /**
     * @return the names of the violated policies joined by commas, or null when there are none
     */
    public String getPolicyViolationsNames() {
        return policyViolations == null || policyViolations.isEmpty() ? null : String.join(",", policyViolations);
    }

    private static Iso8601Date date(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new Iso8601Date(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad threat date " + text, e);
        }
    }

    @Override
    public String toString() {
        return "L4eThreat{guid=" + threatGuid + ", type=" + type + ", classification=" + lesClassification
                + ", open=" + open + "}";
    }
}
