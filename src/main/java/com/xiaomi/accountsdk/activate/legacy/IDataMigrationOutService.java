/*
 * Defines a one-method Binder interface that asks another process whether migration has happened.
 * It has a Stub base class that a service extends and a Proxy that callers use across processes. A
 * caller passes the service's IBinder to asInterface and then calls checkMigrated. The Proxy
 * writes the interface token, sends transaction code 1 and reads an int reply. The Stub's
 * onTransact checks the token, runs the service's own checkMigrated and writes 1 or 0, so both
 * sides must share the same descriptor string and code.
 */
package com.xiaomi.accountsdk.activate.legacy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDataMigrationOutService extends IInterface {
    boolean checkMigrated() throws RemoteException;

    public abstract class Stub extends Binder implements IDataMigrationOutService {
        private static final String DESCRIPTOR = "com.xiaomi.accountsdk.activate.legacy.IDataMigrationOutService";
        static final int TRANSACTION_checkMigrated = 1;

        private static class Proxy implements IDataMigrationOutService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public boolean checkMigrated() throws RemoteException {
                boolean migrated = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Flags 0 makes this a blocking two-way call.
                    this.mRemote.transact(Stub.TRANSACTION_checkMigrated, data, reply, 0);
                    // Rethrows any exception the service side recorded before the result is read;
                    // the Stub writes "no exception" ahead of the int, so this order must match.
                    reply.readException();
                    if (reply.readInt() != 0) {
                        migrated = true;
                    }
                    return migrated;
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface in the same
            // process returns it.
            attachInterface(this, DESCRIPTOR);
        }

        public static IDataMigrationOutService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // Callers in the same process get the Stub itself and skip marshalling; a remote
            // binder, or one whose local interface is some other type, is wrapped in a Proxy.
            return (localInterface == null || !(localInterface instanceof IDataMigrationOutService)) ? new Proxy(binder) : (IDataMigrationOutService) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_checkMigrated:
                    // Throws SecurityException if the caller's interface token does not match the
                    // descriptor, so calls built for another interface are rejected before any
                    // work.
                    data.enforceInterface(DESCRIPTOR);
                    boolean checkMigrated = checkMigrated();
                    reply.writeNoException();
                    reply.writeInt(checkMigrated ? 1 : 0);
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
