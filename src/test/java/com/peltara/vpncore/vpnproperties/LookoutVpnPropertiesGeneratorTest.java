package com.peltara.vpncore.vpnproperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.commonplatform.Components;
import com.peltara.net.Settings.VpnNetworkProperties;
import com.peltara.vpncore.VpnCoreTestComponent;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LookoutVpnPropertiesGeneratorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final Network network = cm.getActiveNetwork();
    private VpnCoreTestComponent vpnCore;

    @Before
    public void setUp() {
        vpnCore = VpnCoreTestComponent.register(app);
    }

    @After
    public void tearDown() {
        // the provider's network map is process-wide
        Components.from(AndroidCommonsComponent.class).networkInfoProvider().getNetworkCallback().onUnavailable();
    }

    /** The active network is the only one the provider tracks; it has these addresses. */
    private void networkWith(String dnsServer, String... cidrs) throws Exception {
        LinkProperties link = new LinkProperties();
        for (String cidr : cidrs) {
            String[] parts = cidr.split("/");
            link.addLinkAddress(new LinkAddress(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1])));
        }
        if (dnsServer != null) {
            link.addDnsServer(InetAddress.getByName(dnsServer));
        }
        shadowOf(cm).setLinkProperties(network, link);
        ConnectivityManager.NetworkCallback callback =
                Components.from(AndroidCommonsComponent.class).networkInfoProvider().getNetworkCallback();
        callback.onUnavailable();
        callback.onAvailable(network);
    }

    @Test
    public void picksAPrivateAddressThatNoNetworkUses() throws Exception {
        networkWith("10.1.2.1", "10.1.2.3/24");
        LookoutVpnPropertiesGenerator generator = new LookoutVpnPropertiesGenerator();

        VpnNetworkProperties properties = generator.generateIpv4Properties();
        assertEquals("172.16.109.16/32", properties.addresses.get(0).toString());
        assertEquals("172.19.4.7/32", properties.dnsServers.get(0).toString());
        assertEquals(Collections.singletonMap(InetAddress.getByName("10.1.2.1"), InetAddress.getByName("172.19.4.7")),
                generator.getDnsVirtualizationTable());

        // all three private blocks in use: the first second octet under 10 that no range covers
        networkWith("10.0.0.1", "10.0.0.5/16", "172.16.0.5/12", "192.168.1.5/24");
        assertEquals("10.1.109.16/32", generator.generateIpv4Properties().addresses.get(0).toString());
        assertTrue(vpnCore.errors.isEmpty());
    }

    @Test
    public void reportsWhenNoPrivateAddressOrDnsServerCanBeFound() throws Exception {
        networkWith(null);
        LookoutVpnPropertiesGenerator generator = new LookoutVpnPropertiesGenerator();

        assertNull(generator.generateIpv4Properties());
        assertTrue(generator.getDnsVirtualizationTable().isEmpty());
        assertEquals(Arrays.asList(VpnPropertiesGenerationErrorType.PRIVATE_IP_ADDRESS_NOT_FOUND,
                VpnPropertiesGenerationErrorType.INVALID_LINK_PROPERTIES), vpnCore.errors);
    }
}
