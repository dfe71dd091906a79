/*
 * Wraps a local binder so that a test reaches it only through transact, the way a client in
 * another process would.
 */
package testsupport;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A binder that forwards every transaction to a local one but answers no queryLocalInterface, as a
 * binder from another process does, so asInterface wraps it in the Proxy.
 */
public class RemoteBinder extends Binder {
    private final IBinder mLocal;

    public RemoteBinder(IBinder local) {
        mLocal = local;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // The caller's parcels go straight to the local binder, whose onTransact fills reply, and
        // its result is returned unchanged.
        return mLocal.transact(code, data, reply, flags);
    }
}
