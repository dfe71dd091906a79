/*
 * Binder contract written in the AIDL style. Proxy packs each call into a Parcel headed by the
 * descriptor token and runs a blocking transact; on the service side, Stub.onTransact checks the
 * token, reads the arguments back in the same order and dispatches to the abstract methods. Calls
 * that carry a response binder get only an empty exception header back, and their real answer
 * arrives later through IActivateServiceResponse. Bundles travel with the marker helpers of
 * IActivateServiceResponse.Stub, so both interfaces share one Bundle layout.
 */
package com.xiaomi.accountsdk.activate;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the activation host service. Requests answer through the response they carry;
 * isSupport and getPhoneNumber also return a value in the reply. Every reply starts with the
 * exception header.
 */
public interface IActivateService extends IInterface {
    /**
     * Written to the wire in exactly the declared order. The boolean travels as the int 1 or 0,
     * and either Bundle may be null.
     */
    void startActivateSim(int simIndex, int activateMethod, Bundle options, Bundle extras, IActivateServiceResponse response, int activateFeature, boolean userConfirmedSmsSending) throws RemoteException;

    /**
     * Synchronous: the int is read from the reply after the exception header, not delivered
     * through a response binder.
     */
    int isSupport(int version, String method) throws RemoteException;

    void getActivateInfo(int simIndex, IActivateServiceResponse response) throws RemoteException;

    void getActivateInfo2(int version, int simIndex, IActivateServiceResponse response, Bundle options) throws RemoteException;

    void getMXPhoneTicket(int simIndex, IActivateServiceResponse response) throws RemoteException;

    /**
     * The only request whose Bundle comes back in the reply itself. A null Bundle arrives as a 0
     * marker and is read back as null.
     */
    Bundle getPhoneNumber(int version, int slotId, String packageName, String featureId, Bundle options) throws RemoteException;

    void getPhoneTicket(int simIndex, IActivateServiceResponse response) throws RemoteException;

    void getSimAuthToken(int simIndex, String serviceId, IActivateServiceResponse response) throws RemoteException;

    void getVKey2Nonce(int simIndex, IActivateServiceResponse response) throws RemoteException;

    void hasLocalGateway(int simIndex, IActivateServiceResponse response) throws RemoteException;

    void invalidateMXPhoneticket(int simIndex, IActivateServiceResponse response) throws RemoteException;

    void invalidatePhoneticket(int simIndex, IActivateServiceResponse response) throws RemoteException;

    void verifySimToken(int simIndex, IActivateServiceResponse response) throws RemoteException;

    public abstract class Stub extends Binder implements IActivateService {
        /**
         * Proxy writes this as the interface token and enforceInterface checks it, so both
         * processes must use the identical string or every request is rejected.
         */
        private static final String DESCRIPTOR = "com.xiaomi.accountsdk.activate.IActivateService";
        /**
         * The codes are the wire contract with the host. onTransact treats 1 through 13 as this
         * interface's range, so adding a code past 13 means widening that check as well.
         */
        static final int TRANSACTION_startActivateSim = 1;
        static final int TRANSACTION_isSupport = 2;
        static final int TRANSACTION_getActivateInfo = 3;
        static final int TRANSACTION_getActivateInfo2 = 4;
        static final int TRANSACTION_getMXPhoneTicket = 5;
        static final int TRANSACTION_getPhoneNumber = 6;
        static final int TRANSACTION_getPhoneTicket = 7;
        static final int TRANSACTION_getSimAuthToken = 8;
        static final int TRANSACTION_getVKey2Nonce = 9;
        static final int TRANSACTION_hasLocalGateway = 10;
        static final int TRANSACTION_invalidateMXPhoneticket = 11;
        static final int TRANSACTION_invalidatePhoneticket = 12;
        static final int TRANSACTION_verifySimToken = 13;

        private static class Proxy implements IActivateService {
            /**
             * The binder handed to asInterface; every transact goes through it.
             */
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

            /**
             * Every request starts with the token so that enforceInterface on the receiving side
             * accepts it.
             */
            private static Parcel obtainData() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(Stub.DESCRIPTOR);
                return data;
            }

            /**
             * Runs a blocking two-way call and recycles data. The reply is returned positioned
             * after the exception header; the caller recycles it.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // The reply is owned by call until it returns successfully, and by the caller
                // after that.
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make this a two-way call: the thread blocks until the service's
                    // onTransact has returned.
                    this.mRemote.transact(code, data, reply, 0);
                    // If the service wrote an exception header, this rethrows it here as an
                    // exception in the caller's process.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    // data is always recycled, whether the call succeeds or fails, so no caller
                    // may touch it after handing it to call.
                    data.recycle();
                }
            }

            /**
             * The shape most requests share: the sim index, then the response binder.
             */
            private void callForSim(int code, int simIndex, IActivateServiceResponse response) throws RemoteException {
                Parcel data = obtainData();
                data.writeInt(simIndex);
                data.writeStrongInterface(response);
                // The reply holds nothing beyond the header, so it is recycled as soon as the call
                // returns.
                call(code, data).recycle();
            }

            public void startActivateSim(int simIndex, int activateMethod, Bundle options, Bundle extras, IActivateServiceResponse response, int activateFeature, boolean userConfirmedSmsSending) throws RemoteException {
                Parcel data = obtainData();
                data.writeInt(simIndex);
                data.writeInt(activateMethod);
                // A null options Bundle is allowed: it goes out as a lone 0 and arrives as null.
                IActivateServiceResponse.Stub.writeBundle(data, options);
                IActivateServiceResponse.Stub.writeBundle(data, extras);
                data.writeStrongInterface(response);
                data.writeInt(activateFeature);
                // Stub turns any nonzero int back into true.
                data.writeInt(userConfirmedSmsSending ? 1 : 0);
                call(TRANSACTION_startActivateSim, data).recycle();
            }

            public int isSupport(int version, String method) throws RemoteException {
                Parcel data = obtainData();
                data.writeInt(version);
                data.writeString(method);
                Parcel reply = call(TRANSACTION_isSupport, data);
                try {
                    // The int sits right after the header that call has already consumed.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            public void getActivateInfo(int simIndex, IActivateServiceResponse response) throws RemoteException {
                callForSim(TRANSACTION_getActivateInfo, simIndex, response);
            }

            public void getActivateInfo2(int version, int simIndex, IActivateServiceResponse response, Bundle options) throws RemoteException {
                Parcel data = obtainData();
                data.writeInt(version);
                data.writeInt(simIndex);
                data.writeStrongInterface(response);
                IActivateServiceResponse.Stub.writeBundle(data, options);
                call(TRANSACTION_getActivateInfo2, data).recycle();
            }

            public void getMXPhoneTicket(int simIndex, IActivateServiceResponse response) throws RemoteException {
                callForSim(TRANSACTION_getMXPhoneTicket, simIndex, response);
            }

            public Bundle getPhoneNumber(int version, int slotId, String packageName, String featureId, Bundle options) throws RemoteException {
                Parcel data = obtainData();
                data.writeInt(version);
                data.writeInt(slotId);
                data.writeString(packageName);
                data.writeString(featureId);
                IActivateServiceResponse.Stub.writeBundle(data, options);
                Parcel reply = call(TRANSACTION_getPhoneNumber, data);
                try {
                    // Null when the service answered with a null Bundle.
                    return IActivateServiceResponse.Stub.readBundle(reply);
                } finally {
                    reply.recycle();
                }
            }

            public void getPhoneTicket(int simIndex, IActivateServiceResponse response) throws RemoteException {
                callForSim(TRANSACTION_getPhoneTicket, simIndex, response);
            }

            public void getSimAuthToken(int simIndex, String serviceId, IActivateServiceResponse response) throws RemoteException {
                Parcel data = obtainData();
                data.writeInt(simIndex);
                data.writeString(serviceId);
                data.writeStrongInterface(response);
                call(TRANSACTION_getSimAuthToken, data).recycle();
            }

            public void getVKey2Nonce(int simIndex, IActivateServiceResponse response) throws RemoteException {
                callForSim(TRANSACTION_getVKey2Nonce, simIndex, response);
            }

            public void hasLocalGateway(int simIndex, IActivateServiceResponse response) throws RemoteException {
                callForSim(TRANSACTION_hasLocalGateway, simIndex, response);
            }

            public void invalidateMXPhoneticket(int simIndex, IActivateServiceResponse response) throws RemoteException {
                callForSim(TRANSACTION_invalidateMXPhoneticket, simIndex, response);
            }

            public void invalidatePhoneticket(int simIndex, IActivateServiceResponse response) throws RemoteException {
                callForSim(TRANSACTION_invalidatePhoneticket, simIndex, response);
            }

            public void verifySimToken(int simIndex, IActivateServiceResponse response) throws RemoteException {
                callForSim(TRANSACTION_verifySimToken, simIndex, response);
            }
        }

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object when it is used
            // in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, so callers must check before use.
         */
        public static IActivateService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // Same-process callers get the Stub itself. Remote binders are wrapped in a Proxy.
            return (localInterface == null || !(localInterface instanceof IActivateService)) ? new Proxy(binder) : (IActivateService) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * A null binder read from the parcel gives a null response, because asInterface maps null
         * to null.
         */
        private static IActivateServiceResponse readResponse(Parcel data) {
            return IActivateServiceResponse.Stub.asInterface(data.readStrongBinder());
        }

        /**
         * The order of checks matters. The descriptor query comes first because it carries no
         * interface token. Codes outside 1 to 13 go to Binder's own handling before any token is
         * read. Only then are arguments read, in two groups: special shapes first, then the shared
         * sim-and-response shape.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Descriptor query: the reply holds only the interface name.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_startActivateSim || code > TRANSACTION_verifySimToken) {
                return super.onTransact(code, data, reply, flags);
            }
            // A request whose token does not match is rejected here, before any of its arguments
            // are read.
            data.enforceInterface(DESCRIPTOR);
            // Arguments are read in the order Proxy writes them.
            switch (code) {
                case TRANSACTION_startActivateSim:
                    // Java evaluates arguments left to right, so these reads consume the parcel in
                    // the order Proxy wrote it: sim index, method, options, extras, response,
                    // feature, flag. Reordering the parameters would silently misread the parcel.
                    startActivateSim(data.readInt(), data.readInt(), IActivateServiceResponse.Stub.readBundle(data), IActivateServiceResponse.Stub.readBundle(data), readResponse(data), data.readInt(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isSupport:
                    int support = isSupport(data.readInt(), data.readString());
                    reply.writeNoException();
                    // The int goes after writeNoException because Proxy reads it only once
                    // readException has passed.
                    reply.writeInt(support);
                    return true;
                case TRANSACTION_getActivateInfo2:
                    getActivateInfo2(data.readInt(), data.readInt(), readResponse(data), IActivateServiceResponse.Stub.readBundle(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getPhoneNumber:
                    Bundle phoneNumber = getPhoneNumber(data.readInt(), data.readInt(), data.readString(), data.readString(), IActivateServiceResponse.Stub.readBundle(data));
                    reply.writeNoException();
                    // Same order as isSupport: the header first, then the Bundle with its marker.
                    IActivateServiceResponse.Stub.writeBundle(reply, phoneNumber);
                    return true;
                case TRANSACTION_getSimAuthToken:
                    getSimAuthToken(data.readInt(), data.readString(), readResponse(data));
                    reply.writeNoException();
                    return true;
                default:
                    // Codes 3, 5, 7 and 9 to 13 fall through to the shared sim-and-response
                    // reading below.
                    break;
            }
            // The remaining requests carry the sim index, then the response binder.
            int simIndex = data.readInt();
            IActivateServiceResponse response = readResponse(data);
            switch (code) {
                case TRANSACTION_getActivateInfo:
                    getActivateInfo(simIndex, response);
                    break;
                case TRANSACTION_getMXPhoneTicket:
                    getMXPhoneTicket(simIndex, response);
                    break;
                case TRANSACTION_getPhoneTicket:
                    getPhoneTicket(simIndex, response);
                    break;
                case TRANSACTION_getVKey2Nonce:
                    getVKey2Nonce(simIndex, response);
                    break;
                case TRANSACTION_hasLocalGateway:
                    hasLocalGateway(simIndex, response);
                    break;
                case TRANSACTION_invalidateMXPhoneticket:
                    invalidateMXPhoneticket(simIndex, response);
                    break;
                case TRANSACTION_invalidatePhoneticket:
                    invalidatePhoneticket(simIndex, response);
                    break;
                // Only code 13 can reach this branch: the range check and the cases above account
                // for every other code. For example, code 9 matches the getVKey2Nonce case, while
                // code 13 lands here.
                default:
                    verifySimToken(simIndex, response);
                    break;
            }
            // The empty header tells Proxy.call's readException that the call went through. The
            // actual answer comes back later through the response binder.
            reply.writeNoException();
            return true;
        }
    }
}
