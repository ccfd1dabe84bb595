package com.peltara.rootdetectioncore.internal.processdetection;

/**
 * AIDL interface (written by hand as the aidl tool would generate it) of the root detection
 * service that runs in an isolated process: scan returns the evidence found, or null.
 */
public interface IsolatedProcessService extends android.os.IInterface {
    String scan(boolean extended) throws android.os.RemoteException;

    void registerLogCallback(IsolatedProcessLogCallback callback) throws android.os.RemoteException;

    void unregisterLogCallback(IsolatedProcessLogCallback callback) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements IsolatedProcessService {
        static final String DESCRIPTOR =
                "com.peltara.rootdetectioncore.internal.processdetection.IIsolatedProcessRootDetectionService";
        static final int TRANSACTION_scan = android.os.IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_registerLogCallback = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_unregisterLogCallback = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IsolatedProcessService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IsolatedProcessService) {
                return (IsolatedProcessService) iin;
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
                case TRANSACTION_scan:
                    data.enforceInterface(DESCRIPTOR);
                    String evidence = this.scan(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeString(evidence);
                    return true;
                case TRANSACTION_registerLogCallback:
                    data.enforceInterface(DESCRIPTOR);
                    this.registerLogCallback(IsolatedProcessLogCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterLogCallback:
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterLogCallback(IsolatedProcessLogCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements IsolatedProcessService {
            private final android.os.IBinder remote;

            public Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public String scan(boolean extended) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(extended ? 1 : 0);
                    remote.transact(TRANSACTION_scan, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerLogCallback(IsolatedProcessLogCallback callback) throws android.os.RemoteException {
                transactCallback(TRANSACTION_registerLogCallback, callback);
            }

            @Override
            public void unregisterLogCallback(IsolatedProcessLogCallback callback) throws android.os.RemoteException {
                transactCallback(TRANSACTION_unregisterLogCallback, callback);
            }

            private void transactCallback(int code, IsolatedProcessLogCallback callback)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
