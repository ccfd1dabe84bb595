package com.peltara.sdkcoresecurity.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.network.internal.NetworkInfoProviderImpl;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SdkCoreSecurityComponentImpl root;

    @Before
    public void registerAsEnsureComponentsDoes() {
        root = new SdkCoreSecurityComponentImpl(context, new HashMap<>(), new HashMap<>());
        Components.setComponentProvider(new SdkComponentProvider(root));
    }

    @Test
    public void fromReturnsTheRootsParts() {
        assertSame(context, Components.from(AndroidComponent.class).context());
        AndroidCommonsComponent commons = Components.from(AndroidCommonsComponent.class);
        assertSame(root, commons);
        assertSame(root, Components.from(SdkCoreSecurityComponentImpl.class));
        assertTrue(commons.networkInfoProvider() instanceof NetworkInfoProviderImpl);
        assertSame(commons.networkInfoProvider(), commons.networkInfoProvider());
        assertFalse(commons.buildInfo().isDebug());
    }

    @Test
    public void modeDependencyWinsAndUnknownInterfaceFails() {
        AndroidComponent override = () -> null;
        root.modeDependencies.put(AndroidComponent.class, override);

        assertSame(override, Components.from(AndroidComponent.class));
        assertSame(root, Components.from(AndroidCommonsComponent.class));
        assertThrows(IllegalArgumentException.class, () -> Components.from(Runnable.class));
    }
}
