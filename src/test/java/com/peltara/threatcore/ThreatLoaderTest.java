package com.peltara.threatcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.peltara.appssecurity.db.SecurityDB;
import com.peltara.appssecurity.providers.EventProvider;
import com.peltara.appssecurity.security.ResourceData;
import com.peltara.bluffdale.enums.Response;
import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse;
import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason;
import com.peltara.commonplatform.Components;
import com.peltara.netsecmonitorscore.AdvancedNetworkThreat;
import com.peltara.netsecmonitorscore.internal.NetSecMonitorType;
import com.peltara.netsecmonitorscore.internal.NetworkType;
import com.peltara.netsecmonitorscore.internal.db.AdvancedNetworkThreatDao;
import com.peltara.netsecmonitorscore.internal.db.NetworkSecurityMonitorsDatabaseProvider;
import com.peltara.safebrowsingcore.db.SafeBrowsingDB;
import com.peltara.safebrowsingcore.db.UrlDetectionEventModel;
import com.peltara.sdkcoresecurity.internal.SdkComponentProvider;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityComponentImpl;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.AssessmentType;
import com.peltara.security.threatnet.kb.KnowledgeBase;
import com.peltara.security.threatnet.kb.ResponseKind;
import com.peltara.security.threatnet.kb.ThreatClassification;
import com.peltara.threatcore.model.OsThreatData;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import keystore.AndroidKeyStoreProvider;

/**
 * ThreatLoader as SdkCoreSecurityStarter.loadActiveThreats/loadResolvedThreats use it.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Assessment trojan = new Assessment(7, "Trojan.Test", AssessmentType.SECURITY,
            Assessment.Severity.HIGH, ResponseKind.ALERT, new ThreatClassification(12, "Trojan"), 2);

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        SdkCoreSecurityComponentImpl root = new SdkCoreSecurityComponentImpl(context, new HashMap<>(), new HashMap<>());
        Components.setComponentProvider(new SdkComponentProvider(root));
        root.appsSecurityEventsProviderHolder.set((EventProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{EventProvider.class}, (proxy, method, args) -> null));
        KnowledgeBase.getInstance().add(trojan);
        SecurityDB.setInstance(null);
        SafeBrowsingDB.sInstance = null;
        new ThreatDataStoreFactory(context).removeAllDataStores();
    }

    @After
    public void tearDown() {
        SecurityDB.getInstance().deleteDB();
        SecurityDB.setInstance(null);
        new ThreatDataStoreFactory(context).removeAllDataStores();
    }

    private void appThreat(String uri) {
        SecurityDB db = SecurityDB.getInstance();
        ResourceData data = new ResourceData("hash-" + uri, uri);
        data.setAssessments(Collections.singletonList(trojan));
        data.setGuid("guid-" + uri);
        db.replaceResourceData(data);
        db.addOrUpdateActiveThreatData(db.getResourceDataByURI(uri));
    }

    private static List<String> guids(List<IThreatData> threats) {
        List<String> result = new ArrayList<>();
        for (IThreatData threat : threats) {
            result.add(threat.getThreatGuid());
        }
        Collections.sort(result);
        return result;
    }

    @Test
    public void listsActiveAndResolvedThreatsOfAllFourStores() throws Exception {
        Executors.newSingleThreadExecutor().submit(() -> {
            IThreatDataStore store = new ThreatDataStoreFactory(context).getThreatDataStore();
            store.addOsThreat(new OsThreatData("root", new Date(1000), false, null, "os-open", "l1", "ROOT_JAILBREAK", 1, 1, "high"));
            store.addOsThreat(new OsThreatData("root", new Date(1000), false, new Date(2000), "os-closed", "l2", "ROOT_JAILBREAK", 1, 1, "high"));
            appThreat("app://com.bad");
            appThreat("app://com.gone");
            SecurityDB.getInstance().resolveThreatByURI("app://com.gone");
            AdvancedNetworkThreatDao dao = new NetworkSecurityMonitorsDatabaseProvider(context).getDatabase().advancedNetworkThreatDao();
            dao.insert(new AdvancedNetworkThreat(NetSecMonitorType.PORT_SCAN, NetworkType.WIFI, "[\"PORT_SCAN\"]", 7,
                    "net-open", 1000L, 0L, 42L, Response.ALERT, 3L, "cafe"));
            dao.insert(new AdvancedNetworkThreat(NetSecMonitorType.PORT_SCAN, NetworkType.WIFI, "[\"PORT_SCAN\"]", 7,
                    "net-closed", 1000L, 2000L, 42L, Response.ALERT, 3L, "cafe"));
            SafeBrowsingDB.getInstance().saveUrlDetectionEvent(UrlDetectionEventModel.builder().detectionUrl("http://bad.test")
                    .urlReportingReason(URLReportingReason.PHISHING)
                    .urlDeviceResponse(URLDeviceResponse.BLOCKED).detectedAt(new Date(3000)).threatGuid("web-1").build());

            ThreatLoader loader = new ThreatLoader(context);
            IThreatData.ThreatDataLists all = loader.getAllThreats();
            List<IThreatData> resolved = new ArrayList<>(all.getResolvedThreats());
            resolved.addAll(loader.getResolvedThreatsFromSafeBrowsingDb());

            assertEquals(List.of("guid-app://com.bad", "net-open", "os-open"), guids(all.getActiveThreats()));
            assertEquals(List.of("guid-app://com.gone", "net-closed", "os-closed", "web-1"), guids(resolved));
            return null;
        }).get();
    }

    @Test
    public void networkThreatsWithoutDetectionTimeAreLeftOut() throws Exception {
        Executors.newSingleThreadExecutor().submit(() -> {
            AdvancedNetworkThreatDao dao = new NetworkSecurityMonitorsDatabaseProvider(context).getDatabase().advancedNetworkThreatDao();
            long open = dao.insert(new AdvancedNetworkThreat(NetSecMonitorType.PORT_SCAN, NetworkType.WIFI, "[\"PORT_SCAN\"]", 7,
                    "net-untimed-open", 0L, 0L, 42L, Response.ALERT, 3L, "cafe"));
            long closed = dao.insert(new AdvancedNetworkThreat(NetSecMonitorType.PORT_SCAN, NetworkType.WIFI, "[\"PORT_SCAN\"]", 7,
                    "net-untimed-closed", 0L, 2000L, 42L, Response.ALERT, 3L, "cafe"));

            IThreatData.ThreatDataLists all = new ThreatLoader(context).getAllThreats();

            assertFalse(guids(all.getActiveThreats()).contains("net-untimed-open"));
            assertFalse(guids(all.getResolvedThreats()).contains("net-untimed-closed"));
            dao.deleteThreat(open, 7);
            dao.deleteThreat(closed, 7);
            return null;
        }).get();
    }

    @Test
    public void savingAWebThreatAgainKeepsOneRowPerThreat() throws Exception {
        Executors.newSingleThreadExecutor().submit(() -> {
            SafeBrowsingDB db = SafeBrowsingDB.getInstance();
            for (String guid : new String[]{"web-1", "web-2", "web-1"}) {
                db.saveUrlDetectionEvent(UrlDetectionEventModel.builder().detectionUrl("http://bad.test")
                        .urlReportingReason(URLReportingReason.PHISHING)
                        .urlDeviceResponse(URLDeviceResponse.BLOCKED).detectedAt(new Date(3000)).threatGuid(guid).build());
            }
            for (int i = 0; i < 2; i++) {
                db.saveUrlDetectionEvent(UrlDetectionEventModel.builder().detectionUrl("http://www.worse.test")
                        .urlReportingReason(URLReportingReason.MALICIOUS)
                        .urlDeviceResponse(URLDeviceResponse.BLOCKED).detectedAt(new Date(4000)).build());
            }

            assertEquals(List.of("", "web-1", "web-2"), guids(new ThreatLoader(context).getResolvedThreatsFromSafeBrowsingDb()));
            return null;
        }).get();
    }
}
