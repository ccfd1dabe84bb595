package com.peltara.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
