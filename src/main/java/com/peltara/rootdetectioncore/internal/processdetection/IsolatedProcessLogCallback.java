package com.peltara.rootdetectioncore.internal.processdetection;

/**
 * AIDL interface (written by hand as the aidl tool would generate it): log lines of the isolated
 * root detection process, with their android.util.Log level.
 */
public interface IsolatedProcessLogCallback extends android.os.IInterface {
    void log(String message, int level) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements IsolatedProcessLogCallback {
        private static final String DESCRIPTOR =
                "com.peltara.rootdetectioncore.internal.processdetection.IIsolatedProcessLogCallback";
        static final int TRANSACTION_log = android.os.IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IsolatedProcessLogCallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IsolatedProcessLogCallback) {
                return (IsolatedProcessLogCallback) iin;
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
            if (code == TRANSACTION_log) {
                data.enforceInterface(DESCRIPTOR);
                String message = data.readString();
                this.log(message, data.readInt());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IsolatedProcessLogCallback {
            private final android.os.IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public void log(String message, int level) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(message);
                    data.writeInt(level);
                    remote.transact(TRANSACTION_log, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
