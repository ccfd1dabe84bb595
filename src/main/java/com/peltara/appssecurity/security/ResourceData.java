package com.peltara.appssecurity.security;

import android.content.pm.PackageManager;

import com.peltara.androidcommons.util.URIUtils;
import com.peltara.appssecurity.android.scan.ScanHeuristic;
import com.peltara.appssecurity.db.SecurityDB;
import com.peltara.appssecurity.util.PackageUtils;
import com.peltara.appssecurity.util.SecurityUtils;
import com.peltara.scan.IScannableResource;
import com.peltara.security.threatnet.kb.Assessment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What is known of one scanned application or file: its hash, its assessments (kept by id in the
 * JSON "data" column) and the user's response. The incident id is the row id it was stored under.
 */
public class ResourceData {
    public enum UserResponseStatus {
        CONFIRMED, UNCONFIRMED, IGNORED
    }

    private String uri;
    private String fileHash;
    private String guid;
    private String displayName;
    private long policyVersion;
    private int heuristicId;
    private ScanHeuristic scanHeuristic = ScanHeuristic.UNDEFINED;
    private Long incidentId;
    private Date createdAt;
    private Date installIntentObservedTimestamp;
    private UserResponseStatus responseStatus = UserResponseStatus.UNCONFIRMED;
    private List<Assessment> assessments = new ArrayList<Assessment>();
    private int detectionAction;

    public ResourceData(String uri) {
        this(null, uri);
    }

    public ResourceData(String fileHash, String uri) {
        this.fileHash = fileHash;
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /** The display name once known, else the package name or path that the uri holds. */
    public String getName() {
        if (displayName != null) {
            return displayName;
        }
        return uri == null ? null : uri.substring(uri.indexOf("://") + 3);
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getPolicyVersion() {
        return policyVersion;
    }

    public void setPolicyVersion(long policyVersion) {
        this.policyVersion = policyVersion;
    }

    public int getHeuristicId() {
        return heuristicId;
    }

    public void setHeuristicId(int heuristicId) {
        this.heuristicId = heuristicId;
    }

    public ScanHeuristic getScanHeuristic() {
        return scanHeuristic;
    }

    public void setScanHeuristic(ScanHeuristic scanHeuristic) {
        this.scanHeuristic = scanHeuristic;
    }

    public Long getIncidentId() {
        return incidentId;
    }

    public void setIncidentId(Long incidentId) {
        this.incidentId = incidentId;
    }

    public void resetIncidentId() {
        incidentId = null;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getInstallIntentObservedTimestamp() {
        return installIntentObservedTimestamp;
    }

    public void setInstallIntentObservedTimestamp(Date installIntentObservedTimestamp) {
        this.installIntentObservedTimestamp = installIntentObservedTimestamp;
    }

    public UserResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(UserResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

    /** The threat's action (L4eThreat.ActionType number) as the server last set it; 0 until then. */
    public int getDetectionAction() {
        return detectionAction;
    }

    public void setDetectionAction(int detectionAction) {
        this.detectionAction = detectionAction;
    }

    public boolean isIgnored() {
        return responseStatus == UserResponseStatus.IGNORED;
    }

    /** A resource with an assessment is a threat whose fate is followed until it is resolved. */
    public boolean isTrackable() {
        return getFirstAssessment() != null;
    }

    public List<Assessment> getAssessments() {
        return assessments;
    }

    public void setAssessments(List<Assessment> assessments) {
        this.assessments = new ArrayList<Assessment>(assessments);
    }

    public Assessment getFirstAssessment() {
        return assessments.isEmpty() ? null : assessments.get(0);
    }

    public void removeAssessment(Assessment assessment) {
        assessments.remove(assessment);
    }

    public void clearAssessments() {
        assessments.clear();
    }

    /** Ids that no known assessment answers to are dropped. */
    public void setAssessmentsID(Long[] ids) {
        List<Assessment> list = new ArrayList<Assessment>();
        for (Long id : ids) {
            Assessment assessment = id == null ? null : SecurityDB.getInstance().getAssessmentById(id);
            if (assessment != null) {
                list.add(assessment);
            }
        }
        assessments = list;
    }

    /** The JSON kept in the "data" column: assessment ids, user response, heuristics and action. */
    public JSONObject getData() {
        JSONObject data = new JSONObject();
        try {
            JSONArray ids = new JSONArray();
            for (Assessment assessment : assessments) {
                ids.put(assessment.getId());
            }
            data.put("assessments", ids);
            data.put("response_status", responseStatus.name());
            data.put("heuristic_id", heuristicId);
            data.put("scan_heuristic", scanHeuristic.name());
            data.put("detection_action", detectionAction);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return data;
    }

    /** Takes the assessments, response, heuristic id and action from data (a stored row or a cloud answer). */
    public void setData(JSONObject data) {
        JSONArray ids = data.optJSONArray("assessments");
        Long[] assessmentIds = new Long[ids == null ? 0 : ids.length()];
        for (int i = 0; i < assessmentIds.length; i++) {
            assessmentIds[i] = ids.optLong(i);
        }
        setAssessmentsID(assessmentIds);
        if (data.has("response_status")) {
            responseStatus = UserResponseStatus.valueOf(data.optString("response_status"));
        }
        heuristicId = data.optInt("heuristic_id", heuristicId);
        detectionAction = data.optInt("detection_action", detectionAction);
        if (data.has("scan_heuristic")) {
            scanHeuristic = ScanHeuristic.valueOf(data.optString("scan_heuristic"));
        }
    }

    /** The application or file this record is about, as installed now. */
    public IScannableResource getScannableResource() throws PackageManager.NameNotFoundException {
        if (URIUtils.isAppURI(uri)) {
            return PackageUtils.getInstance().getAppReference(uri.substring("app://".length()));
        }
        return PackageUtils.getInstance().getResourceByUri(uri);
    }

    /** Whether resource is the same uri with the same content hash as this record. */
    public boolean matches(IScannableResource resource) {
        return resource != null && uri != null && uri.equals(resource.getUri()) && fileHash != null
                && fileHash.equals(SecurityUtils.getHashAsStringFromScannableResource(resource));
    }
}
