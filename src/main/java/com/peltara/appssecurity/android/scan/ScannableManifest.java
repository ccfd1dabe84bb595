/*
 * Builds the list of ResourceData records to submit for a scan: one per application, per resource
 * or per file, plus an index of the same records by package name. Application records are loaded
 * from SecurityDB with a refreshed file hash, or created with a random GUID and saved.
 * setResourcesData later merges a JSON response into these records. Each entry's request_id is
 * used as an index into the list, so list order defines the ids. Response status, whitelist state,
 * the user's earlier response and any locally found assessment are reconciled, then each record is
 * written back to the database.
 */
package com.peltara.appssecurity.android.scan;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.peltara.androidcommons.util.URIUtils;
import com.peltara.androidcommons.util.UuidUtils;
import com.peltara.appssecurity.db.SecurityDB;
import com.peltara.appssecurity.security.AppSecurityPolicy;
import com.peltara.appssecurity.security.ResourceData;
import com.peltara.appssecurity.security.SecurityService;
import com.peltara.appssecurity.util.LogUtils;
import com.peltara.appssecurity.util.PackageUtils;
import com.peltara.appssecurity.util.SecurityUtils;
import com.peltara.commonplatform.Components;
import com.peltara.commonsecurity.CommonSecurityComponent;
import com.peltara.javacommons.util.HashUtils;
import com.peltara.scan.BasicScannableResource;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.ScannerException;
import com.peltara.scan.file.BasicScannableFile;
import com.peltara.security.whitelist.WhitelistHeuristic;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a manifest containing all the applications that need to be scanned for threats.
 */
public class ScannableManifest extends BasicScannableResource {

    public static final Logger logger = LoggerFactory.getLogger(ScannableManifest.class);
    /**
     * Written as the heuristic id of every record merged from a non-unknown response entry.
     */
    public static final int APP_INTEL_SOURCE = 99;

    /**
     * Records in submission order, wrapped unmodifiable by each constructor that fills it. A
     * record's position is the request_id the response uses.
     */
    public List<ResourceData> resourcesData;
    /**
     * Package name to the same record objects as the list. Packages that appear twice keep only
     * the last record here while the list keeps both. It is empty for file manifests.
     */
    public Map<String, ResourceData> resourceDataByPackage;
    public final SecurityDB securityDb;
    public final UuidUtils uuidUtils = new UuidUtils();

    public ScannableManifest() {
        // The manifest URI is derived from the creation time in milliseconds.
        super(URIUtils.getManifestUriFromTimestamp(System.currentTimeMillis()));
        securityDb = SecurityDB.getInstance();
    }

    public ScannableManifest(ScannableApplication application) {
        this();

        ResourceData data = getResourceData(application);

        List<ResourceData> allResourcesData = new ArrayList<>();
        allResourcesData.add(data);

        Map<String, ResourceData> allResourcesByPackage = new HashMap<>();
        allResourcesByPackage.put(application.getPackageName(), data);

        resourcesData = Collections.unmodifiableList(allResourcesData);
        resourceDataByPackage = Collections.unmodifiableMap(allResourcesByPackage);
    }

    public ScannableManifest(ResourceData data) {
        this();
        List<ResourceData> resourcesData = new ArrayList<ResourceData>();
        Map<String, ResourceData> resourceDataByPackage = new HashMap<String, ResourceData>();

        if (data != null) {
            resourcesData.add(data);

            // Only resources with application URIs are indexed by package, keyed by the URI path.
            // Other resources are reachable only through the list.
            if (URIUtils.isAppURI(data.getUri())) {
                resourceDataByPackage.put(URIUtils.getPathOfUri(data.getUri()), data);
            }
        }

        this.resourcesData = Collections.unmodifiableList(resourcesData);
        this.resourceDataByPackage = Collections.unmodifiableMap(resourceDataByPackage);
    }

    /**
     * Sets only the database. Both resource collections stay null with this constructor.
     */
    public ScannableManifest(SecurityDB securityDb) {
        super(URIUtils.getManifestUriFromTimestamp(System.currentTimeMillis()));
        this.securityDb = securityDb;
    }

    public ScannableManifest(List<PackageInfo> packageInfoList) throws ScannerException {
        this();

        List<ResourceData> allResourcesData = new ArrayList<ResourceData>();
        Map<String, ResourceData> allResourcesByPackage = new HashMap<String, ResourceData>();

        for (PackageInfo packageInfo : packageInfoList) {
            // Checked once per package so cancelScanIfRunning can stop a long build. isInterrupted
            // does not clear the flag, so later checks in the same thread still see it.
            if (Thread.currentThread().isInterrupted()) {
                throw new ScannerException(new InterruptedException("Got interruped while " +
                        "building ScannableManifest"));
            }
            ScannableApplication application = PackageUtils.getInstance().getAppReference
                    (packageInfo);

            ResourceData data = getResourceData(application);
            allResourcesData.add(data);
            allResourcesByPackage.put(packageInfo.packageName, data);
        }
        resourcesData = Collections.unmodifiableList(allResourcesData);
        resourceDataByPackage = Collections.unmodifiableMap(allResourcesByPackage);
    }

    public ScannableManifest(Collection<ScannableApplication> scannableApplications)
            throws ScannerException {
        this();

        List<ResourceData> allResourcesData = new ArrayList<ResourceData>();
        Map<String, ResourceData> allResourcesByPackage = new HashMap<String, ResourceData>();

        for (ScannableApplication application : scannableApplications) {
            if (Thread.currentThread().isInterrupted()) {
                throw new ScannerException(new InterruptedException("Got interruped while " +
                        "building ScannableManifest"));
            }
            ResourceData data = getResourceData(application);
            allResourcesData.add(data);
            allResourcesByPackage.put(application.getPackageName(), data);
        }
        resourcesData = Collections.unmodifiableList(allResourcesData);
        resourceDataByPackage = Collections.unmodifiableMap(allResourcesByPackage);
    }

    public ScannableManifest(BasicScannableFile basicScannableFile) throws ScannerException {
        this();

        // Unlike getResourceData, a newly created file record gets a GUID and display name here
        // but is not saved to the database.
        ResourceData resourceData = securityDb.getResourceDataByURI(basicScannableFile.getUri());

        if (resourceData != null) {
            resourceData.setFileHash(HashUtils.asString(basicScannableFile.getHash()));
        } else {
            resourceData = new ResourceData(HashUtils.asString(basicScannableFile.getHash()),
                    basicScannableFile.getUri());

            resourceData.setGuid(uuidUtils.getRandomUuid());
            resourceData.setDisplayName(SecurityUtils.getDisplayNameOfResourceData
                    (resourceData));
        }

        List<ResourceData> allResourcesData = new ArrayList<ResourceData>();
        allResourcesData.add(resourceData);

        resourcesData = Collections.unmodifiableList(allResourcesData);
        // File manifests have no package index, so package lookups always return null.
        resourceDataByPackage = Collections.emptyMap();
    }

    /**
     * Returns the stored record for the application URI with its hash updated to the current file
     * hash, without saving. If none is stored, it creates a record with a display name and a
     * random GUID and saves it right away.
     */
    public ResourceData getResourceData(ScannableApplication application) {
        ResourceData resourceData = securityDb.getResourceDataByURI(application.getUri());

        if (resourceData != null) {
            resourceData.setFileHash(HashUtils.asString(application.getFileHash()));
        } else {
            resourceData = new ResourceData(HashUtils.asString(application.getFileHash()),
                    application.getUri());

            resourceData.setDisplayName(SecurityUtils.getDisplayNameOfResourceData(resourceData));

            String uuid = uuidUtils.getRandomUuid();
            resourceData.setGuid(uuid);
            logger.debug("Replacing ResourceData with UUID {} for package name: {}", resourceData
                    .getGuid(), LogUtils.getObfuscatedPackageName(application.getPackageName()));
            securityDb.replaceResourceData(resourceData);
        }

        return resourceData;
    }

    /**
     * Sets the resources data into the manifest
     *
     * @param jsonResourcesData the per-resource results, indexed by request id
     * @throws JSONException if an entry cannot be read
     */
    public void setResourcesData(JSONArray jsonResourcesData) throws JSONException {
        // Each entry's request_id indexes resourcesData, so an id outside the list throws
        // IndexOutOfBoundsException, which is not caught here. Entries are handled in array order,
        // and each processed record is saved separately.
        for (int i = 0; i < jsonResourcesData.length(); i++) {
            JSONObject jsonResourceData = jsonResourcesData.getJSONObject(i);
            String responseStatus = jsonResourceData.getString("status");
            if ("app_unknown".equals(responseStatus)) {
                // Server reports the app as unknown: reset this app revision
                logger.debug("App status in APP_UNKNOWN " + jsonResourceData.toString());
                int requestId = jsonResourceData.getInt("request_id");
                ResourceData resourceData = this.resourcesData.get(requestId);
                // Only records already carrying a nonzero heuristic id are reset. Their policy
                // version becomes 0 and they are saved, with no other fields changed.
                if (resourceData != null && resourceData.getHeuristicId() != 0) {
                    logger.debug("Resetting app revision due to APP_UNKNOWN status- " +
                            LogUtils.getSanitizedResourceData(resourceData));
                    resourceData.setPolicyVersion(0);
                    securityDb.replaceResourceData(resourceData);
                }
            } else {
                int requestId = jsonResourceData.getInt("request_id");
                ResourceData resourceData = this.resourcesData.get(requestId);
                // The stored record is read before setData overwrites the in-memory one, so the
                // user's earlier response and earlier assessment stay available for the comparison
                // below.
                ResourceData data = securityDb.getResourceDataByURI(resourceData.getUri());

                resourceData.setData(jsonResourceData);
                try {
                    // Drop the assessments of whitelisted apps
                    if (resourceData.getAssessments() != null && !resourceData.getAssessments().isEmpty()) {
                        final IScannableResource scannableResource = resourceData.getScannableResource();
                        SecurityService service = SecurityService.getInstance();
                        AppSecurityPolicy policy = (AppSecurityPolicy) service.getSecurityPolicy();
                        final boolean whitelisted;
                        // Assessments are cleared only when the whitelist is enabled in the
                        // runtime config and the current policy has a whitelist heuristic
                        // containing this resource.
                        if (!Components.from(CommonSecurityComponent.class).runtimeConfig().isWhiteListEnabled()) {
                            AppSecurityPolicy.logger.debug("Whitelist is disabled");
                            whitelisted = false;
                        } else {
                            WhitelistHeuristic whitelistHeuristic = policy.whitelistHeuristic;
                            whitelisted = whitelistHeuristic != null
                                    && whitelistHeuristic.contains(scannableResource);
                        }
                        if (whitelisted) {
                            logger.debug("Removing assessments from whitelisted app {}.", resourceData.getScannableResource().getUri());
                            resourceData.clearAssessments();
                        }
                    }
                } catch (final PackageManager.NameNotFoundException e) {
                    logger.error("Error retrieving scannable from resource");
                } catch (final ScannerException e) {
                    logger.error("ScannerException", e);
                }

                if (data != null) {
                    // A stored IGNORED or CONFIRMED response is carried over. Any other stored
                    // value, including null, becomes UNCONFIRMED.
                    ResourceData.UserResponseStatus userResponseStatus = ResourceData.UserResponseStatus.IGNORED;
                    if (userResponseStatus != data.getResponseStatus()) {
                        userResponseStatus = ResourceData.UserResponseStatus.CONFIRMED;
                        if (userResponseStatus != data.getResponseStatus()) {
                            userResponseStatus = ResourceData.UserResponseStatus.UNCONFIRMED;
                        }
                    }

                    resourceData.setResponseStatus(userResponseStatus);
                    if (data.getFirstAssessment() != null
                            && resourceData.getFirstAssessment() == null) {
                        /*
                         * we do not have a result from the backend, but the local component has
                         * a problem - keep it problem, and clear references to the backend
                         */
                        resourceData.setPolicyVersion(0);
                    } else if (data.getFirstAssessment() == null
                            && resourceData.getFirstAssessment() != null) {
                        /* this the case of discovery and local heuristic first time to populate */
                        String uuid;
                        // If the stored GUID is empty, a random one is generated, so the record
                        // keeps a GUID once it first gets an assessment.
                        if (StringUtils.isEmpty(data.getGuid())) {
                            uuid = uuidUtils.getRandomUuid();
                            logger.trace("GUID from ResourceData is empty, generated a random one {}", uuid);
                        } else {
                            uuid = data.getGuid();
                        }
                        resourceData.setGuid(uuid);
                    }
                }
                // The heuristicId 99 marks data taken from the manifest response.
                resourceData.setHeuristicId(APP_INTEL_SOURCE);

                if (resourceData.getFirstAssessment() != null) {
                    logger.debug("Replacing ResourceData for package name : {} with " +
                            "assessment {}", resourceData.getUri(),
                            resourceData.getFirstAssessment());
                } else {// This is a good app
                    logger.debug("Replacing ResourceData for " +
                            "package name : {}", resourceData.getUri());
                }
                // replace the response data
                securityDb.replaceResourceData(resourceData);
            }
        }
    }

    /**
     * Returns null for a package not in this manifest and always null for file manifests.
     */
    public ResourceData getResourceDataByPackageName(String packageName) {
        return resourceDataByPackage.get(packageName);
    }

    public List<ResourceData> getResourcesData() {
        return resourcesData;
    }

    /**
     * Counts list entries, so a package that appears twice is counted twice.
     */
    public int size() {
        return resourcesData.size();
    }

}
