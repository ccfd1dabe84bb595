package com.peltara.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceControllerTest {

    /** A binder from another process: calls go through the proxy and a parcel to the stub. */
    private static Binder remote(Binder stub) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void callsCrossTheProcessBoundaryWithTheirArguments() throws RemoteException {
        List<Object> received = new ArrayList<>();
        IMonitorServiceController controller = IMonitorServiceController.Stub.asInterface(remote(
                new IMonitorServiceController.Stub() {
                    public void connectUrlListener(String[] monitored, String[] excluded, ComponentName listener) {
                        received.add(monitored);
                        received.add(excluded);
                        received.add(listener);
                    }

                    public void startTransparentProxyOnly(String[] monitored, String[] excluded) {
                    }

                    public void disconnectAndStopMonitorService() {
                        received.add("stop");
                    }
                }));
        assertTrue(!(controller instanceof IMonitorServiceController.Stub));

        ComponentName listener = new ComponentName("com.example", "com.example.Listener");
        controller.connectUrlListener(new String[0], new String[] {"a", "b"}, listener);
        controller.disconnectAndStopMonitorService();
        assertArrayEquals(new String[0], (String[]) received.get(0));
        assertArrayEquals(new String[] {"a", "b"}, (String[]) received.get(1));
        assertEquals(listener, received.get(2));
        assertEquals("stop", received.get(3));

        IUrlListener urlListener = IUrlListener.Stub.asInterface(remote(new IUrlListener.Stub() {
            public String onUrlFound(String pid, String url) {
                return pid + " " + url;
            }
        }));
        assertEquals("7 http://a/", urlListener.onUrlFound("7", "http://a/"));

        boolean[] granted = {false};
        IVpnPermissionRequestCallback.Stub.asInterface(remote(new IVpnPermissionRequestCallback.Stub() {
            public void onPermissionGranted(boolean permissionGranted) {
                granted[0] = permissionGranted;
            }
        })).onPermissionGranted(true);
        assertTrue(granted[0]);
    }

    private static void install(int uid, String packageName, String signature) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.signatures = new Signature[] {new Signature(signature)};
        packages.installPackage(app);
        packages.setPackagesForUid(uid, packageName);
    }

    @Test
    public void urlListenerServesOnlyCallersSignedWithABoundSignature() throws RemoteException {
        install(10101, "com.example.monitor", "00");
        install(10102, "com.example.other", "01");
        IUrlListener listener = IUrlListener.Stub.asInterface(remote((Binder)
                Robolectric.buildService(UrlListenerService.class).create().get().onBind(new Intent())));

        ShadowBinder.setCallingUid(10101);
        assertEquals("", listener.onUrlFound("7", "http://a/"));
        ShadowBinder.setCallingUid(10102);
        assertThrows(SecurityException.class, () -> listener.onUrlFound("7", "http://a/"));
    }
}
