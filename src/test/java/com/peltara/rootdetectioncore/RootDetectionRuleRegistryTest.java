package com.peltara.rootdetectioncore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.peltara.commonplatform.Components;
import com.peltara.policymanager.PolicyManager;
import com.peltara.policymanager.PolicyManagerComponent;
import com.peltara.policymanager.internal.PolicyInstaller;
import com.peltara.restclient.RestClientTest;
import com.peltara.rootdetectioncore.internal.RootDetectionRule;
import com.peltara.rootdetectioncore.internal.RootDetectionRuleRegistry;
import com.peltara.security.threatnet.policy.v3.rootdetection.FirmwareDetectionRules.FirmwareDetectionRule;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;
import keystore.AndroidKeyStoreProvider;

/**
 * The firmware detection rules the detectors look up: read from the installed OTA policy, and
 * refused when unknown or meant for a newer platform.
 */
@RunWith(RobolectricTestRunner.class)
public class RootDetectionRuleRegistryTest {
    @Test
    public void rulesComeFromTheInstalledPolicy() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        BackendStub backend = new BackendStub().start();
        try {
            backend.configureSdk();
            backend.masterTokens.add("master-1");
            RestClientTest.register(context, "master-1", new AtomicInteger());
            PolicyInstaller.INSTANCE = null;
            RootDetectionRuleRegistry registry = new RootDetectionRuleRegistry();
            assertNull(registry.findRule(RootDetectionRule.DetectionType.PROC_MOUNT_SCAN_KERNEL_SU));

            backend.policyOta.publish(1700000000000L);
            PolicyManager manager = Components.from(PolicyManagerComponent.class).policyManager();
            Executors.newSingleThreadExecutor().submit(() -> manager.updatePolicyIfAvailable("test")).get();

            RootDetectionRule rule = registry.findRule(RootDetectionRule.DetectionType.PROC_MOUNT_SCAN_KERNEL_SU);
            assertTrue(rule.getEnabled());
            assertEquals(2009, rule.getAssessmentId());
            assertNull(registry.findRule(RootDetectionRule.DetectionType.PID_SCAN_MAGISK));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void unknownAndNewerPlatformRulesAreRefused() {
        assertNull(RootDetectionRule.fromOtaRule(new FirmwareDetectionRule(99, 1, true, 0), 35));
        assertNull(RootDetectionRule.fromOtaRule(new FirmwareDetectionRule(9, 1, true, 36), 35));
        assertEquals(RootDetectionRule.DetectionType.SLASH_DEV_SCAN_MAGISK,
                RootDetectionRule.fromOtaRule(new FirmwareDetectionRule(4, 1, false, 35), 35).getDetectionType());
    }
}
