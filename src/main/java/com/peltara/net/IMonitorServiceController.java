package com.peltara.net;

/**
 * AIDL interface (written by hand as the aidl tool would generate it) of the monitor service:
 * start monitoring with a URL listener, start only the transparent proxy, or disconnect and stop.
 */
public interface IMonitorServiceController extends android.os.IInterface {
    void connectUrlListener(String[] monitoredPackages, String[] excludedPackages,
            android.content.ComponentName urlListener) throws android.os.RemoteException;

    void startTransparentProxyOnly(String[] monitoredPackages, String[] excludedPackages)
            throws android.os.RemoteException;

    void disconnectAndStopMonitorService() throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements IMonitorServiceController {
        private static final String DESCRIPTOR = "com.peltara.net.IMonitorServiceController";
        static final int TRANSACTION_connectUrlListener = android.os.IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_startTransparentProxyOnly = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_disconnectAndStopMonitorService = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IMonitorServiceController asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMonitorServiceController) {
                return (IMonitorServiceController) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_connectUrlListener: {
                    data.enforceInterface(DESCRIPTOR);
                    String[] monitored = data.createStringArray();
                    String[] excluded = data.createStringArray();
                    android.content.ComponentName listener = data.readInt() != 0
                            ? android.content.ComponentName.CREATOR.createFromParcel(data) : null;
                    this.connectUrlListener(monitored, excluded, listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startTransparentProxyOnly:
                    data.enforceInterface(DESCRIPTOR);
                    this.startTransparentProxyOnly(data.createStringArray(), data.createStringArray());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_disconnectAndStopMonitorService:
                    data.enforceInterface(DESCRIPTOR);
                    this.disconnectAndStopMonitorService();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMonitorServiceController {
            private final android.os.IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public void connectUrlListener(String[] monitoredPackages, String[] excludedPackages,
                    android.content.ComponentName urlListener) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringArray(monitoredPackages);
                    data.writeStringArray(excludedPackages);
                    if (urlListener != null) {
                        data.writeInt(1);
                        urlListener.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_connectUrlListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startTransparentProxyOnly(String[] monitoredPackages, String[] excludedPackages)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringArray(monitoredPackages);
                    data.writeStringArray(excludedPackages);
                    remote.transact(TRANSACTION_startTransparentProxyOnly, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void disconnectAndStopMonitorService() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_disconnectAndStopMonitorService, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
