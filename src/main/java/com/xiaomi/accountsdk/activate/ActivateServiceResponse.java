/*
 * Wraps the session's response binder in a Parcelable, so it can travel as an intent extra and let
 * the receiving process report back through onError and onResult. Only the binder is written and
 * read, so the sending and receiving sides share one callback.
 */
package com.xiaomi.accountsdk.activate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public class ActivateServiceResponse implements Parcelable {
    public static final Parcelable.Creator<ActivateServiceResponse> CREATOR = new Parcelable.Creator<ActivateServiceResponse>() {
        @Override
        public ActivateServiceResponse createFromParcel(Parcel parcel) {
            return new ActivateServiceResponse(parcel);
        }

        @Override
        public ActivateServiceResponse[] newArray(int size) {
            return new ActivateServiceResponse[size];
        }
    };
    private IActivateServiceResponse mResponse;

    public ActivateServiceResponse(IActivateServiceResponse iActivateServiceResponse) {
        this.mResponse = iActivateServiceResponse;
    }

    public ActivateServiceResponse(Parcel parcel) {
        // asInterface returns a proxy for a remote binder, or the local object when both sides are
        // in the same process.
        this.mResponse = IActivateServiceResponse.Stub.asInterface(parcel.readStrongBinder());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A RemoteException is swallowed here and in onResult, so the caller gets no sign that the
     * report did not arrive.
     */
    public void onError(int errorCode, String message) {
        try {
            this.mResponse.onError(errorCode, message);
        } catch (RemoteException e) {
            // the remote side is gone; nothing to report to
        }
    }

    public void onResult(Bundle bundle) {
        try {
            this.mResponse.onResult(bundle);
        } catch (RemoteException e) {
            // the remote side is gone; nothing to report to
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeStrongBinder(this.mResponse.asBinder());
    }
}
