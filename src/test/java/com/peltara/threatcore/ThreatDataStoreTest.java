package com.peltara.threatcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.peltara.androidcommons.util.Iso8601Date;
import com.peltara.bluffdale.enums.Response;
import com.peltara.change.events.threat.Classification;
import com.peltara.commonplatform.Components;
import com.peltara.sdkcoresecurity.internal.SdkComponentProvider;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityComponentImpl;
import com.peltara.threatcore.db.SyncType;
import com.peltara.threatcore.model.BlacklistedAppThreatData;
import com.peltara.threatcore.model.ConfigThreatData;
import com.peltara.threatcore.model.NetworkThreat;
import com.peltara.threatcore.model.NetworkThreatData;
import com.peltara.threatcore.model.OsThreatData;
import com.peltara.threatcore.model.ThreatData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThreatDataStoreTest {
    private ThreatDataStoreFactory factory;
    private IThreatDataStore store;

    @Before
    public void setUp() {
        Components.setComponentProvider(new SdkComponentProvider(
                new SdkCoreSecurityComponentImpl(RuntimeEnvironment.getApplication(), new HashMap<>(), new HashMap<>())));
        factory = new ThreatDataStoreFactory(RuntimeEnvironment.getApplication());
        store = factory.getThreatDataStore();
    }

    @After
    public void tearDown() {
        factory.removeAllDataStores();
    }

    private static L4eThreat serverThreat(String type, String guid, boolean open, String severity) {
        return new Gson().fromJson("{\"guid\":\"" + guid + "\",\"threat_id\":5,\"type\":\"" + type + "\","
                + "\"l4e_classification\":\"blacklisted_app\",\"l4e_classification_enum\":13,"
                + "\"l4e_classification_details\":{\"version\":\"2.1\",\"signer\":\"ab12\"},"
                + "\"action\":\"notify\",\"open\":" + open + ",\"package_name\":\"com.bad.app\","
                + "\"app_name\":\"Bad\",\"detected_at\":\"2024-05-01T12:30:00.000Z\","
                + (open ? "" : "\"closed_at\":\"2024-05-02T08:00:00Z\",")
                + "\"severity\":\"" + severity + "\"}", L4eThreat.class);
    }

    private String addOrUpdate(String type, L4eThreat threat) {
        switch (type) {
            case "os": return store.addOrUpdateOsThreat(threat);
            case "configuration": return store.addOrUpdateConfigThreat(threat);
            default: return store.addOrUpdateBlacklistedAppThreat(threat);
        }
    }

    private static IThreatData only(List<IThreatData> threats) {
        assertEquals(1, threats.size());
        return threats.get(0);
    }

    @Test
    public void serverThreatsAreAddedUpdatedByGuidAndResolved() {
        for (String type : new String[]{"os", "configuration", "application"}) {
            String uri = addOrUpdate(type, serverThreat(type, "g-" + type, true, "low"));
            assertEquals(uri, only(store.getActiveThreats()).getUri());
            assertTrue(store.getResolvedThreats().isEmpty());

            // Same guid: the stored threat is updated, not duplicated.
            assertEquals(uri, addOrUpdate(type, serverThreat(type, "g-" + type, true, "high")));
            IThreatData active = only(store.getActiveThreats());
            assertEquals("g-" + type, active.getThreatGuid());
            assertEquals(L4eThreat.ActionType.NOTIFY.getNumberVal(), active.getActionType());
            assertEquals("high", ((ThreatData) active).getSeverity());

            addOrUpdate(type, serverThreat(type, "g-" + type, false, "high"));
            assertTrue(store.getActiveThreats().isEmpty());
            IThreatData resolved = only(store.getResolvedThreats());
            assertEquals(uri, resolved.getUri());
            factory.removeAllDataStores();
            store = factory.getThreatDataStore();
        }
    }

    @Test
    public void storedThreatsKeepTheirFields() {
        String osUri = store.addOrUpdateOsThreat(serverThreat("os", "g1", true, "high"));
        OsThreatData os = (OsThreatData) store.getThreatDataByUri(osUri);
        assertEquals(Classification.DEVELOPER_MODE_ENABLED, os.getClassification());
        assertEquals(1714566600000L, os.getDetectedAt().getTime());

        String configUri = store.addOrUpdateConfigThreat(serverThreat("configuration", "g2", true, "low"));
        ConfigThreatData config = (ConfigThreatData) store.getActiveThreatsOfType(IThreatData.DBThreatCategory.CONFIG).get(0);
        assertEquals(configUri, config.getUri());
        assertEquals("{\"version\":\"2.1\",\"signer\":\"ab12\"}", config.getThreatDetailsJson());

        String appUri = store.addOrUpdateBlacklistedAppThreat(serverThreat("application", "g3", true, "low"));
        BlacklistedAppThreatData app = (BlacklistedAppThreatData) store.getThreatDataByUriTypeAndGuid(appUri, "blacklisted_app", "g3");
        assertEquals("com.bad.app", app.getPackageName());
        assertEquals("Bad", app.getAppName());
        assertNull(store.getThreatDataByUriTypeAndGuid(appUri, "blacklisted_app", "other"));
        assertEquals(3, store.getActiveThreats().size());
    }

    @Test
    public void localThreatsRespectUserIgnoreAndResolveOnce() {
        assertTrue(Components.from(ThreatCoreComponent.class).localDetectionPreconditions().arePreconditionsMet());
        OsThreatData ignored = new OsThreatData("ROOT_JAILBREAK", new Date(), true, null, null, "l1",
                "ROOT_JAILBREAK", 1, IThreatData.DetectionScope.LOCAL.getValue(), "high");
        store.addOsThreat(ignored);
        ConfigThreatData config = new ConfigThreatData("USB_DEBUGGING_ENABLED", new Date(), false, null, null, "l2",
                "USB_DEBUGGING_ENABLED", null, 1, IThreatData.DetectionScope.LOCAL.getValue(), "medium");
        store.addConfigThreat(config);

        // The ignored threat is open but listed only among the user-ignored ones.
        assertEquals(config.getUri(), only(store.getActiveThreats()).getUri());
        assertTrue(store.getActiveThreatsOfType(IThreatData.DBThreatCategory.OS).isEmpty());
        assertEquals(ignored.getUri(), only(store.getUserIgnoredThreats()).getUri());

        assertTrue(store.resolveConfigThreat(config.getUri()));
        assertFalse(store.resolveConfigThreat(config.getUri()));
        assertFalse(store.resolveConfigThreat(ignored.getUri()));
        assertTrue(store.getActiveThreats().isEmpty());
        assertEquals(config.getUri(), only(store.getResolvedThreats()).getUri());
    }

    @Test
    public void networkThreatsAreResolvedTogetherAndSyncMarksArePerType() {
        for (String guid : new String[]{"n1", "n2"}) {
            store.addOrUpdateNetworkThreat(new NetworkThreat(guid, NetworkThreat.NetworkType.NETWORK_TYPE_WIFI, "cafe", 3,
                    new Iso8601Date(), new ArrayList<>(Collections.singletonList(Classification.ACTIVE_MITM)), 7L, "ALERT", 2L,
                    null, false, true, false, null, null, null, null, null, null, null));
        }
        NetworkThreatData threat = (NetworkThreatData) store.getActiveNetworkThreats().get(0);
        assertEquals("cafe", threat.getName());
        assertEquals(Collections.singletonList(Classification.ACTIVE_MITM), threat.getClassifications());
        assertEquals(Response.ALERT, threat.getClientResponse());
        assertEquals(2, store.getActiveNetworkThreats().size());
        store.resolveAllNetworkThreats();
        assertTrue(store.getActiveNetworkThreats().isEmpty());
        assertEquals(2, store.getResolvedThreats().size());

        assertFalse(store.isSynced("n1", SyncType.ACTIVE));
        store.addSyncedThreat("n1", SyncType.ACTIVE);
        store.addSyncedThreat("n1", SyncType.ACTIVE);
        assertTrue(store.isSynced("n1", SyncType.ACTIVE));
        assertFalse(store.isSynced("n1", SyncType.RESOLVED));
    }
}
