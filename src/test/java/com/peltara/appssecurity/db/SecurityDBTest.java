package com.peltara.appssecurity.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.peltara.appssecurity.providers.EventProvider;
import com.peltara.appssecurity.security.ResolvedThreat;
import com.peltara.appssecurity.security.ResourceData;
import com.peltara.commonplatform.Components;
import com.peltara.policymanager.PolicyManagerComponent;
import com.peltara.sdkcoresecurity.internal.SdkComponentProvider;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityComponentImpl;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.AssessmentType;
import com.peltara.security.threatnet.kb.KnowledgeBase;
import com.peltara.security.threatnet.kb.ResponseKind;
import com.peltara.security.threatnet.kb.ThreatClassification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * SecurityDB keeps threats with their assessments, counts them, and resolves them.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityDBTest {
    private final Assessment trojan = new Assessment(7, "Trojan.Test", AssessmentType.SECURITY,
            Assessment.Severity.HIGH, ResponseKind.ALERT, new ThreatClassification(12, "Trojan"), 2);
    private final List<Object[]> resolutions = new ArrayList<>();
    private SecurityDB db;

    @Before
    public void setUp() {
        SdkCoreSecurityComponentImpl root = new SdkCoreSecurityComponentImpl(RuntimeEnvironment.getApplication(),
                new HashMap<>(), new HashMap<>());
        Components.setComponentProvider(new SdkComponentProvider(root));
        root.appsSecurityEventsProviderHolder.set((EventProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{EventProvider.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onIncidentResolved")) {
                        resolutions.add(args);
                    }
                    return null;
                }));
        KnowledgeBase.getInstance().add(trojan);
        SecurityDB.setInstance(null);
        db = SecurityDB.getInstance();
    }

    @After
    public void tearDown() {
        db.deleteDB();
        SecurityDB.setInstance(null);
    }

    private ResourceData threat(String uri, String hash) {
        ResourceData data = new ResourceData(hash, uri);
        data.setAssessments(Collections.singletonList(trojan));
        data.setGuid("guid-" + uri);
        assertTrue(db.replaceResourceData(data));
        assertTrue(db.addOrUpdateActiveThreatData(db.getResourceDataByURI(uri)));
        return data;
    }

    @Test
    public void keepsCountsAndResolvesThreats() {
        threat("app://com.bad", "aa11");
        ResourceData clean = new ResourceData("bb22", "app://com.clean");
        assertTrue(db.replaceResourceData(clean));

        assertEquals(1, db.getThreatCount(AssessmentType.SECURITY));
        assertEquals(0, db.getIgnoredThreatCount(AssessmentType.SECURITY));
        assertEquals(Assessment.Severity.HIGH.getValue(), db.getHighestSeverity(AssessmentType.SECURITY).getValue());
        ResourceData stored = db.getActiveThreatByUri("app://com.bad");
        assertEquals(7, stored.getFirstAssessment().getId());
        assertEquals("guid-app://com.bad", stored.getGuid());

        db.setResponseStatus("app://com.bad", ResourceData.UserResponseStatus.IGNORED);
        assertEquals(0, db.getThreatCount(AssessmentType.SECURITY));
        assertEquals(1, db.getIgnoredThreatCount(AssessmentType.SECURITY));

        assertTrue(db.resolveThreatByURI("app://com.bad"));
        assertEquals(1, resolutions.size());
        assertEquals(ResponseKind.REMOVE, resolutions.get(0)[2]);
        assertEquals("app://com.bad", resolutions.get(0)[4]);
        assertTrue(db.getAllActiveThreats().isEmpty());
        List<ResolvedThreat> resolved = db.getResolvedThreats(AssessmentType.SECURITY, null);
        assertEquals(1, resolved.size());
        assertEquals("app://com.bad", resolved.get(0).getResourceData().getUri());
        assertTrue(db.hasThreatBeenResolved(stored));
        // A resolved threat with the same content is not stored again.
        assertTrue(!db.replaceResourceData(stored));
        // A resource without a record is not resolved.
        assertTrue(!db.resolveThreatByURI("app://com.none"));
    }

    @Test
    public void versionOneFileIsUpgraded() {
        // security.db as version 1 left it: the resource table alone
        File file = RuntimeEnvironment.getApplication().getDatabasePath("security.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE scannable_resource (uri TEXT NOT NULL, hash TEXT NOT NULL, data TEXT NOT NULL, ignored INTEGER DEFAULT 0, ota_version INTEGER NOT NULL, PRIMARY KEY (uri));");
        old.setVersion(1);
        old.close();

        threat("app://com.bad", "aa11");
        assertEquals(1, db.getThreatCount(AssessmentType.SECURITY));
    }

    @Test
    public void storedAssessmentOutlivesThePolicyUnlessThePolicyIsNewer() {
        threat("app://com.bad", "aa11");
        KnowledgeBase.getInstance().beginUpdate();
        KnowledgeBase.getInstance().finishUpdate();

        assertEquals("Trojan.Test", db.getAssessmentById(7).getName());
        assertEquals("Trojan", db.getAssessmentById(7).getClassification().getInternalName());
        Components.from(PolicyManagerComponent.class).policyManagerProvider().setSecurityV3PolicyVersion(5);
        assertNull(db.getAssessmentById(7));
        assertNull(db.getAssessmentById(0));
    }
}
