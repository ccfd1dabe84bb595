package com.peltara.net;

/**
 * AIDL interface (written by hand as the aidl tool would generate it): the monitor service asks
 * its URL listener about each URL it finds; the answer is the response to send instead, or "".
 */
public interface IUrlListener extends android.os.IInterface {
    String onUrlFound(String pid, String url) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements IUrlListener {
        private static final String DESCRIPTOR = "com.peltara.net.IUrlListener";
        static final int TRANSACTION_onUrlFound = android.os.IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IUrlListener asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IUrlListener) {
                return (IUrlListener) iin;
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
            if (code == TRANSACTION_onUrlFound) {
                data.enforceInterface(DESCRIPTOR);
                String result = this.onUrlFound(data.readString(), data.readString());
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IUrlListener {
            private final android.os.IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public String onUrlFound(String pid, String url) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pid);
                    data.writeString(url);
                    remote.transact(TRANSACTION_onUrlFound, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
