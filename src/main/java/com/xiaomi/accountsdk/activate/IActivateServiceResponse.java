/*
 * Callback binder that the service uses to report one outcome: a Bundle through onResult, or an
 * error code and message through onError. Proxy sends both as one-way transactions, so the service
 * never waits on the client and no reply is read. Stub.onTransact checks the token and dispatches
 * to the abstract methods. writeBundle and readBundle live here and are reused by
 * IActivateService.
 */
package com.xiaomi.accountsdk.activate;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Reply channel of the activation host service. Proxy and Stub must agree on the codes, the
 * descriptor token and the argument order; a Bundle travels as a 0/1 marker followed by its data.
 */
public interface IActivateServiceResponse extends IInterface {
    void onResult(Bundle bundle) throws RemoteException;

    void onError(int errorCode, String message) throws RemoteException;

    public abstract class Stub extends Binder implements IActivateServiceResponse {
        /**
         * Written by Proxy and checked by enforceInterface in both transaction cases; both sides
         * must use the same string.
         */
        private static final String DESCRIPTOR = "com.xiaomi.accountsdk.activate.IActivateServiceResponse";
        static final int TRANSACTION_onResult = 1;
        static final int TRANSACTION_onError = 2;

        private static class Proxy implements IActivateServiceResponse {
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

            public void onResult(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    writeBundle(data, bundle);
                    // A one-way call: nothing is written to a reply.
                    this.mRemote.transact(TRANSACTION_onResult, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onError(int errorCode, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(errorCode);
                    data.writeString(message);
                    // Also one-way. A null message survives the trip, because writeString and
                    // readString both accept null.
                    this.mRemote.transact(TRANSACTION_onError, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IActivateServiceResponse asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            return (localInterface == null || !(localInterface instanceof IActivateServiceResponse)) ? new Proxy(binder) : (IActivateServiceResponse) localInterface;
        }

        /**
         * Writes a single 0 for a null Bundle, or a 1 followed by the Bundle's contents.
         * readBundle must read it back at the same position.
         */
        static void writeBundle(Parcel parcel, Bundle bundle) {
            if (bundle != null) {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        static Bundle readBundle(Parcel parcel) {
            // Reads the marker first: 0 gives null without reading further, anything else hands
            // the following bytes to Bundle.CREATOR.
            return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * The onResult and onError cases never touch reply, which is null for one-way calls. Only
         * the descriptor query writes to it.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onResult:
                    // The token is checked separately in each case because the descriptor query
                    // arrives without one.
                    data.enforceInterface(DESCRIPTOR);
                    onResult(readBundle(data));
                    return true;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    onError(data.readInt(), data.readString());
                    return true;
                // Descriptor query: the reply holds only the interface name.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes are left to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
