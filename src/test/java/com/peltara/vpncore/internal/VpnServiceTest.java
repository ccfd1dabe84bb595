package com.peltara.vpncore.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.preference.PreferenceManager;

import com.peltara.net.MonitorService;
import com.peltara.net.UrlListenerService;
import com.peltara.net.VpnTunnelStateLocator;
import com.peltara.vpncore.VpnCoreTestComponent;
import com.peltara.vpncore.VpnPermissionState;
import com.peltara.vpncore.VpnPermissionStateDaoFactory;
import com.peltara.vpncore.VpnService;
import com.peltara.vpncore.VpnState;
import com.peltara.vpncore.VpnStateDaoFactory;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private VpnCoreTestComponent vpnCore;
    private VpnStateDaoImpl stateDao;
    private VpnPermissionStateDaoImpl permissionDao;
    private VpnService vpnService;
    private ServiceController<MonitorService> monitor;

    @Before
    public void setUp() {
        vpnCore = VpnCoreTestComponent.register(app);
        // the service and its DAOs live as long as the process: start each test from scratch
        VpnServiceImpl.instance = null;
        stateDao = (VpnStateDaoImpl) VpnStateDaoFactory.Companion.getInstance();
        stateDao.setVpnState(VpnState.Stopped);
        permissionDao = (VpnPermissionStateDaoImpl) VpnPermissionStateDaoFactory.Companion.getInstance(
                PreferenceManager.getDefaultSharedPreferences(app));
        permissionDao.defaultSharedPreferences.edit().clear().commit();
        vpnService = VpnServiceFactory.Companion.getInstance();
    }

    @After
    public void tearDown() {
        vpnService.stop();
        // a running tunnel is stopped on a background task, which must end before the next test
        await(() -> stateDao.getVpnState() != VpnState.Running);
        if (monitor != null) {
            monitor.destroy();
        }
        ShadowVpnService.reset();
    }

    @Test
    public void startWithPermissionRunsTheTunnelThroughTheUrlListenerService() {
        ShadowVpnService.setPrepareResult(null);
        vpnService.start(false);
        await(() -> shadowOf(app).peekNextStartedService() != null);

        Intent listenerIntent = shadowOf(app).getNextStartedService();
        assertEquals(UrlListenerService.class.getName(), listenerIntent.getComponent().getClassName());
        assertEquals(app.getPackageName(), listenerIntent.getStringArrayExtra("excluded_packages_extra")[0]);
        assertEquals(VpnPermissionState.PermissionGranted, permissionDao.getPermissionState());
        assertTrue(vpnCore.calls.contains("reactor.register") && vpnCore.calls.contains("dns.register"));

        // the url-listener service starts the monitor and binds to it; the monitor builds the tunnel
        monitor = Robolectric.buildService(MonitorService.class).create();
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MonitorService.class), monitor.get().onBind(new Intent()));
        Robolectric.buildService(UrlListenerService.class, listenerIntent).create().startCommand(0, 1);

        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(VpnTunnelStateLocator.VpnTunnelState.Connected, VpnTunnelStateLocator.getState());
        assertEquals(VpnState.Running, stateDao.getVpnState());
    }

    @Test
    public void startWithoutPermissionRecordsTheRequestAndDoesNotRun() {
        // Robolectric's device has no consent for the app by default
        vpnService.start(true);
        await(() -> permissionDao.getPermissionState() == VpnPermissionState.PermissionRequested
                && stateDao.getVpnState() == VpnState.Disconnected);

        assertNull(shadowOf(app).peekNextStartedService());
        assertNotEquals(VpnState.Running, stateDao.getVpnState());
    }

    @Test
    public void anotherVpnMovesTheStateToConflictingAndBack() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        vpnService.start(false);
        await(() -> stateDao.getVpnState() == VpnState.Disconnected && shadowOf(app).peekNextStartedService() != null);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(vpn).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("10.8.0.2"), 24));
        shadowOf(cm).setNetworkCapabilities(network, vpn);
        shadowOf(cm).setLinkProperties(network, link);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        assertEquals(VpnState.ConflictingAndDisconnected, stateDao.getVpnState());

        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
        shadowOf(cm).setLinkProperties(network, new LinkProperties());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(network);
        }
        await(() -> stateDao.getVpnState() == VpnState.Disconnected);
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
