package com.peltara.net;

/**
 * AIDL interface (written by hand as the aidl tool would generate it): the answer to a VPN
 * permission request.
 */
public interface IVpnPermissionRequestCallback extends android.os.IInterface {
    void onPermissionGranted(boolean permissionGranted) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements IVpnPermissionRequestCallback {
        private static final String DESCRIPTOR = "com.peltara.net.IVpnPermissionRequestCallback";
        static final int TRANSACTION_onPermissionGranted = android.os.IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IVpnPermissionRequestCallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IVpnPermissionRequestCallback) {
                return (IVpnPermissionRequestCallback) iin;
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
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_onPermissionGranted) {
                data.enforceInterface(DESCRIPTOR);
                this.onPermissionGranted(data.readInt() != 0);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVpnPermissionRequestCallback {
            private final android.os.IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public void onPermissionGranted(boolean permissionGranted) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(permissionGranted ? 1 : 0);
                    remote.transact(TRANSACTION_onPermissionGranted, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
