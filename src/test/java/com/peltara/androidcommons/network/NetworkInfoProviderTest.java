package com.peltara.androidcommons.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.network.NetworkInfoProvider.PrivateDnsHandling;
import com.peltara.androidcommons.network.NetworkInfoProvider.PrivateDnsMode;
import com.peltara.androidcommons.network.internal.NetworkInfoProviderImpl;
import com.peltara.commonplatform.Components;
import com.peltara.sdkcoresecurity.internal.SdkComponentProvider;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityComponentImpl;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkInfoProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final ShadowConnectivityManager shadow = shadowOf(connectivityManager);
    private final Network active = connectivityManager.getActiveNetwork();
    private NetworkInfoProvider provider;

    @Before
    public void setUp() {
        Components.setComponentProvider(new SdkComponentProvider(
                new SdkCoreSecurityComponentImpl(context, new HashMap<>(), new HashMap<>())));
        provider = Components.from(AndroidCommonsComponent.class).networkInfoProvider();
    }

    @Test
    public void robolectricsCellularNetworkWithoutInternetCapability() {
        assertEquals(Integer.valueOf(ConnectivityManager.TYPE_MOBILE), provider.getActiveNetworkType());
        assertFalse(provider.isNetworkConnected());
        assertFalse(provider.isActiveNetworkTypeVpn());
        assertEquals(PrivateDnsMode.OFF, provider.getPrivateDnsMode());
        assertFalse(provider.hasProxy());
    }

    @Test
    public void vpnIsReportedFirstAndPrivateDnsModeFollowsTheLink() {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadow.setNetworkCapabilities(active, capabilities);
        LinkProperties link = new LinkProperties();
        link.setUsePrivateDns(true);
        shadow.setLinkProperties(active, link);

        assertEquals(Integer.valueOf(NetworkCapabilities.TRANSPORT_VPN), provider.getActiveNetworkType());
        assertTrue(provider.isNetworkConnected());
        assertTrue(provider.isActiveNetworkTypeVpn());
        assertEquals(PrivateDnsMode.OPPORTUNISTIC, provider.getPrivateDnsMode());
        link.setPrivateDnsServerName("dns.example");
        assertEquals(PrivateDnsMode.STRICT, provider.getPrivateDnsMode());
        assertEquals("dns.example", provider.getPrivateDnsServerName());
        assertEquals(PrivateDnsMode.OFF,
                new NetworkInfoProviderImpl(context, PrivateDnsHandling.OFF).getPrivateDnsMode());
    }
}
