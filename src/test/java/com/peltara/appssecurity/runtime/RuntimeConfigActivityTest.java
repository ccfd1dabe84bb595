package com.peltara.appssecurity.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.peltara.appssecurity.R;
import com.peltara.commonplatform.Components;
import com.peltara.commonsecurity.CommonSecurityComponent;
import com.peltara.commonsecurity.runtime.RuntimeConfig;
import com.peltara.sdkcoresecurity.internal.SdkComponentProvider;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityComponentImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;

/**
 * The debug screen: its toggles and policy version field change the runtime config.
 */
@RunWith(RobolectricTestRunner.class)
public class RuntimeConfigActivityTest {

    private RuntimeConfig register(boolean debuggable) {
        Application app = RuntimeEnvironment.getApplication();
        if (debuggable) {
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        } else {
            app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
        Components.setComponentProvider(new SdkComponentProvider(
                new SdkCoreSecurityComponentImpl(app, new HashMap<>(), new HashMap<>())));
        return Components.from(CommonSecurityComponent.class).runtimeConfig();
    }

    @Test
    public void togglesAndPolicyVersionChangeTheRuntimeConfig() {
        RuntimeConfig config = register(true);
        RuntimeConfigActivity activity = Robolectric.buildActivity(RuntimeConfigActivity.class).setup().get();

        activity.findViewById(R.id.cloud_scan_enabled).performClick();
        assertFalse(config.isCloudScanEnabled());
        activity.findViewById(R.id.cloud_scan_enabled).performClick();
        assertTrue(config.isCloudScanEnabled());
        activity.findViewById(R.id.whitelist_enabled).performClick();
        assertFalse(config.isWhiteListEnabled());
        activity.policyVersionInput.setText("42");
        assertEquals(42, activity.dataStore.getDesiredPolicyVersion());

        activity.onReset(null);
        assertTrue(config.isWhiteListEnabled());
        assertEquals("", activity.policyVersionInput.getText().toString());
    }

    @Test
    public void launchExtrasPresetTheSwitchesAndReleaseBuildsCloseTheScreen() {
        register(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RuntimeConfigActivity.class)
                .putExtra("OTA", false).putExtra("desired_policy_version", 7L);
        RuntimeConfigActivity activity = Robolectric.buildActivity(RuntimeConfigActivity.class, intent).setup().get();
        assertFalse(activity.otaEnabledBox.isChecked());
        assertFalse(Components.from(CommonSecurityComponent.class).runtimeConfig().isOtaEnabled());
        assertEquals("7", activity.policyVersionInput.getText().toString());

        register(false);
        ActivityController<RuntimeConfigActivity> release = Robolectric.buildActivity(RuntimeConfigActivity.class).create();
        assertTrue(release.get().isFinishing());
    }
}
