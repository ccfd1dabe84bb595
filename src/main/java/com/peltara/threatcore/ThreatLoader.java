/*
 * Collects threat records from several stores and returns them as IThreatData: a threat data store
 * taken from the factory, the SecurityDB singleton, the NetSecMonitor database through an
 * accessor, and the Safe Browsing database. Each getter fetches or builds its list and passes it
 * to the customized message loader before returning it. getThreatDataFromAdvanceNetworkThreat
 * converts advanced network threats: it turns epoch-millisecond times into dates and parses a JSON
 * classification list with Gson. getAllThreats merges the security DB, threat store and
 * NetSecMonitor lists into active and resolved buckets. getActiveThreatsOfType picks one of these
 * sources by category.
 */
package com.peltara.threatcore;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.peltara.androidcommons.util.Iso8601Date;
import com.peltara.appssecurity.db.SecurityDB;
import com.peltara.appssecurity.security.ResolvedThreat;
import com.peltara.appssecurity.security.ResourceData;
import com.peltara.change.events.threat.Classification;
import com.peltara.netsecmonitorscore.AdvancedNetworkThreat;
import com.peltara.netsecmonitorscore.NetSecThreatDetector;
import com.peltara.netsecmonitorscore.internal.db.NetSecMonitorsDbAccessor;
import com.peltara.netsecmonitorscore.internal.db.NetSecMonitorsDbAccessorImpl;
import com.peltara.safebrowsingcore.db.SafeBrowsingDB;
import com.peltara.safebrowsingcore.db.UrlDetectionEventModel;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.AssessmentType;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.threatcore.model.NetworkMonitorThreatData;
import com.peltara.threatcore.model.OpenThreatData;
import com.peltara.threatcore.model.ResolvedThreatData;
import com.peltara.threatcore.model.WebContentThreatData;
import com.peltara.threatcore.util.CustomizedThreatMessageLoader;
import com.peltara.threatcore.util.ThreatTypeDetector;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class ThreatLoader {
    public final Logger log = LoggerFactory.getLogger(ThreatLoader.class);
    /**
     * The store is asked for on every call rather than held, so each read goes through
     * getThreatDataStore().
     */
    public final ThreatDataStoreFactory threatDataStoreFactory;
    public final SecurityDbGuard guard;
    /**
     * Declared as the interface, though the injecting constructor only accepts the Impl class.
     */
    public final NetSecMonitorsDbAccessor netSecMonitorsDbAccessor;
    public final SafeBrowsingDB safeBrowsingDb;
    public final CustomizedThreatMessageLoader messageLoader;

    /**
     * Returns the store's own list object after handing it to the message loader.
     */
    public List<IThreatData> getActiveLesThreats() {
        List<IThreatData> result = threatDataStoreFactory.getThreatDataStore().getActiveThreats();
        messageLoader.loadThreatDetails(result);
        return result;
    }

    public List<IThreatData> getActiveThreatFromLesDb(IThreatData.DBThreatCategory type) {
        List<IThreatData> result =
                threatDataStoreFactory.getThreatDataStore().getActiveThreatsOfType(type);
        messageLoader.loadThreatDetails(result);
        return result;
    }

    public List<IThreatData> getActiveThreatsFromSecurityDb() {
        List<IThreatData> result = new ArrayList<IThreatData>();
        // Queried with AssessmentType.SECURITY and Severity.MODERATE, and each ResourceData is
        // wrapped as an OpenThreatData.
        for (ResourceData resource : SecurityDB.getInstance()
                .getAllOpenThreats(AssessmentType.SECURITY, Assessment.Severity.MODERATE)) {
            result.add(new OpenThreatData(resource));
        }
        messageLoader.loadThreatDetails(result);
        return result;
    }

    /**
     * Gets both l4e and security db threats that the user has chosen to ignore
     *
     * @return List<IThreatData>
     */
    public List<IThreatData> getAllUserIgnoredThreats() {
        // Security DB entries come first, then the threat store's ignored entries; the two are
        // concatenated with no duplicate removal.
        List<IThreatData> result = new ArrayList<IThreatData>();
        List<IThreatData> securityDbThreats = getActiveThreatsFromSecurityDb();
        List<IThreatData> userIgnoreThreatsInSecurityDb = new ArrayList<IThreatData>();
        // The SecurityDB query returns open threats regardless of the ignored state, so the
        // ignored ones are picked out here from each wrapped threat.
        for (IThreatData threat : securityDbThreats) {
            if (threat.isUserIgnored()) {
                userIgnoreThreatsInSecurityDb.add(threat);
            }
        }
        messageLoader.loadThreatDetails(userIgnoreThreatsInSecurityDb);
        result.addAll(userIgnoreThreatsInSecurityDb);

        List<IThreatData> userIgnoredL4EThreats =
                threatDataStoreFactory.getThreatDataStore().getUserIgnoredThreats();
        messageLoader.loadThreatDetails(userIgnoredL4EThreats);
        result.addAll(userIgnoredL4EThreats);
        return result;
    }

    public List<IThreatData> getResolvedLesThreats() {
        List<IThreatData> result = threatDataStoreFactory.getThreatDataStore().getResolvedThreats();
        messageLoader.loadThreatDetails(result);
        return result;
    }

    public List<IThreatData> getResolvedThreatsFromSecurityDb() {
        List<IThreatData> result = new ArrayList<IThreatData>();
        // Uses the same SECURITY and MODERATE filters as the active query, and wraps each
        // ResolvedThreat as a ResolvedThreatData.
        for (ResolvedThreat resolvedThreat : SecurityDB.getInstance()
                .getResolvedThreats(AssessmentType.SECURITY, Assessment.Severity.MODERATE)) {
            result.add(new ResolvedThreatData(resolvedThreat));
        }
        messageLoader.loadThreatDetails(result);
        return result;
    }

    public IThreatData getThreatDataByUri(String uri) {
        IThreatData tData = null;
        // The URI alone decides the source: URIs that ThreatTypeDetector marks as security DB go
        // to SecurityDB, and all others go to the threat store.
        if (ThreatTypeDetector.isSecurityDbThreat(uri)) {
            // retrieve resource data from open threats
            ResourceData resourceData = SecurityDB.getInstance().getResourceDataByURI(uri);
            if (resourceData != null) {
                tData = new OpenThreatData(resourceData);
            }
        } else {
            // retrieve from ThreatDataStore
            tData = threatDataStoreFactory.getThreatDataStore().getThreatDataByUri(uri);
        }
        // Details are loaded only for a found threat; a miss in either source returns null.
        if (tData != null) {
            messageLoader.loadThreatDetails(Collections.singletonList(tData));
        }
        return tData;
    }

    /**
     * get Advanced network threat from NetSecMonitor Db
     *
     * @param uri uri of the threat data
     * @return NetworkMonitorThreatData or null if not found
     */
    public IThreatData getAdvancedNetworkThreatData(String uri) {
        AdvancedNetworkThreat advancedNetworkThreat =
                netSecMonitorsDbAccessor.getThreatFromUri(uri);
        if (advancedNetworkThreat != null) {
            // The caller's URI is kept as the threat's URI rather than being rebuilt from the id.
            IThreatData tdata = getThreatDataFromAdvanceNetworkThreat(advancedNetworkThreat, uri);
            messageLoader.loadThreatDetails(Collections.singletonList(tdata));
            return tdata;
        }
        return null;
    }

    public IThreatData.ThreatDataLists getAllThreats() {
        // The lists are filled in a fixed order (security DB, then threat store, then
        // NetSecMonitor), so each bucket keeps that source order; Safe Browsing events are not
        // read here.
        List<IThreatData> activeThreats = new ArrayList<IThreatData>();
        List<IThreatData> resolvedThreats = new ArrayList<IThreatData>();
        activeThreats.addAll(getActiveThreatsFromSecurityDb());
        resolvedThreats.addAll(getResolvedThreatsFromSecurityDb());
        activeThreats.addAll(getActiveLesThreats());
        resolvedThreats.addAll(getResolvedLesThreats());
        activeThreats.addAll(getActiveThreatsFromNetSecMonitorDb());
        resolvedThreats.addAll(getResolvedThreatsFromNetSecMonitorDb());
        return new IThreatData.ThreatDataLists(activeThreats, resolvedThreats);
    }

    /**
     * Gets active threats from the NetSecMonitor db
     * @return List<IThreatData>
     */
    public List<IThreatData> getActiveThreatsFromNetSecMonitorDb() {
        List<IThreatData> result = new ArrayList<IThreatData>();
        Collection<AdvancedNetworkThreat> activeNetworkThreatsCollection =
                netSecMonitorsDbAccessor.getActiveThreats();
        // A null collection from the accessor is treated as empty, so the method returns an empty
        // list, never null.
        if (activeNetworkThreatsCollection != null) {
            for (AdvancedNetworkThreat advancedNetworkThreat : activeNetworkThreatsCollection) {
                IThreatData tData =
                        getThreatDataFromAdvanceNetworkThreat(
                                advancedNetworkThreat,
                                NetSecThreatDetector.getUriFromId(
                                        advancedNetworkThreat.getId()).toString());
                // Threats with no detection time come back as null and are dropped.
                if (tData != null) {
                    result.add(tData);
                }
            }
        }
        messageLoader.loadThreatDetails(result);
        return result;
    }

    /**
     * Gets resolved threats from the NetSecMonitor db
     * @return List<IThreatData>
     */
    public List<IThreatData> getResolvedThreatsFromNetSecMonitorDb() {
        List<IThreatData> result = new ArrayList<IThreatData>();
        Collection<AdvancedNetworkThreat> resolvedNetworkThreatsCollection =
                netSecMonitorsDbAccessor.getResolvedThreats();
        // Same conversion as the active query: a null collection gives an empty list, and the URI
        // is rebuilt from the id.
        if (resolvedNetworkThreatsCollection != null) {
            for (AdvancedNetworkThreat advancedNetworkThreat : resolvedNetworkThreatsCollection) {
                IThreatData tData =
                        getThreatDataFromAdvanceNetworkThreat(
                                advancedNetworkThreat,
                                NetSecThreatDetector.getUriFromId(
                                        advancedNetworkThreat.getId()).toString());
                // Drops threats that were rejected for a zero detection time.
                if (tData != null) {
                    result.add(tData);
                }
            }
        }
        messageLoader.loadThreatDetails(result);
        return result;
    }

    public IThreatData getThreatDataFromAdvanceNetworkThreat(
            AdvancedNetworkThreat advancedNetworkThreat, String uri) {
        // Zero milliseconds means no detection time was recorded, so the threat is rejected with
        // null, which the list getters skip.
        long millis = advancedNetworkThreat.getDetectedAt();
        if (millis == 0) {
            log.error("Invalid detected at date");
            return null;
        }
        Iso8601Date detectedAt = new Iso8601Date(millis);
        millis = advancedNetworkThreat.getClosedAt();
        Iso8601Date closedAt = null;
        // A zero close time means the threat is still open and closedAt stays null; any non-zero
        // value, e.g. 1500000000000, becomes a Date.
        if (millis != 0) {
            closedAt = new Iso8601Date(millis);
        }
        String guid = advancedNetworkThreat.getThreatGuid();
        // The threat id is the name of the monitor type's enum constant, not a numeric id.
        String threatId = advancedNetworkThreat.getNetSecMonitorType().name();
        Date detectedAtDate = detectedAt.getDate();
        Date closedAtDate = null;
        if (closedAt != null) {
            closedAtDate = closedAt.getDate();
        }
        int networkId = advancedNetworkThreat.getNetworkId();
        String networkType = advancedNetworkThreat.getNetworkType().name();
        String networkSsid = advancedNetworkThreat.getNetworkName();
        String classificationString = advancedNetworkThreat.getClassification();

        // populate gson classification type with json String
        Type classificationListType = new ClassificationListType().getType();
        List<Classification> classificationList = null;
        try {
            // A null classification string makes Gson return null, and malformed JSON is logged
            // and also leaves the list null; either way the threat is still built.
            classificationList = new Gson().fromJson(classificationString, classificationListType);
        } catch (JsonSyntaxException exception) {
            log.error("Gson Could not parse classification list from classification json", exception);
        }

        IThreatData tData = new NetworkMonitorThreatData(uri, guid, threatId, detectedAtDate,
                closedAtDate, networkId, networkType, networkSsid, classificationList);
        messageLoader.loadThreatDetails(Collections.singletonList(tData));
        return tData;
    }

    public static final class SecurityDbGuard {
    }

    public ThreatLoader(Context context) {
        this(new ThreatDataStoreFactory(context),
             new SecurityDbGuard(),
             new NetSecMonitorsDbAccessorImpl(context),
             SafeBrowsingDB.getInstance(),
             new CustomizedThreatMessageLoader());
    }

    /**
     * Takes every collaborator as given so they can be replaced; the Context constructor supplies
     * the production instances.
     */
    public ThreatLoader(ThreatDataStoreFactory threatDataStoreFactory,
                        SecurityDbGuard guard,
                        NetSecMonitorsDbAccessorImpl netSecMonDbAccessor,
                        SafeBrowsingDB safeBrowsingDb,
                        CustomizedThreatMessageLoader msgLoader) {
        this.threatDataStoreFactory = threatDataStoreFactory;
        this.guard = guard;
        this.netSecMonitorsDbAccessor = netSecMonDbAccessor;
        this.safeBrowsingDb = safeBrowsingDb;
        this.messageLoader = msgLoader;
    }

    /**
     * Get the active threats by a certain threatType
     *
     * @param threatType the type of threat we want
     * @return the list of corresponding threats.
     */
    public List<IThreatData> getActiveThreatsOfType(IThreatData.DBThreatCategory threatType) {
        // A null threatType throws NullPointerException from the enum switch.
        switch (threatType) {
                // common cases
            case OS:
            case CONFIG:
            case SIDELOADED_APP:
            case BLACKLISTED_APP:
            case NETWORK:
                // These five categories share one threat store query filtered by that same
                // category.
                return getActiveThreatFromLesDb(threatType);
            case NETWORK_MONITOR:
                return getActiveThreatsFromNetSecMonitorDb();
            case OPEN_SECURITY_DB:
                return getActiveThreatsFromSecurityDb();
        }

        // Any other category is logged and gets an immutable empty list.
        log.warn("Invalid threat type to getActiveThreatsOfType: {}", threatType);
        return Collections.emptyList();
    }

    /**
     * Get the list of resolved threats from Safe Browsing DB
     *
     * @return the URL detection events as threat data
     */
    public List<IThreatData> getResolvedThreatsFromSafeBrowsingDb() {
        List<IThreatData> result = new ArrayList<IThreatData>();
        // Each URL detection event becomes a WebContentThreatData. The detection time fills two
        // positions, the flag is false, and fields the event lacks get empty strings or zero; a
        // null guid or severity becomes an empty string through Objects.toString.
        for (UrlDetectionEventModel urlDetectionEvent :
                safeBrowsingDb.getAllUrlDetectionEvents()) {
            WebContentThreatData webThreat =
                    new WebContentThreatData(
                            "",
                            urlDetectionEvent.getDetectedAt(),
                            false,
                            urlDetectionEvent.getDetectedAt(),
                            Objects.toString(urlDetectionEvent.getThreatGuid(), ""),
                            "",
                            0,
                            0,
                            Objects.toString(urlDetectionEvent.getSeverity(), ""),
                            "",
                            urlDetectionEvent.getDetectionUrl(),
                            urlDetectionEvent
                                    .getUrlReportingReason()
                                    .toString());
            result.add(webThreat);
        }
        messageLoader.loadThreatDetails(result);
        return result;
    }
}
