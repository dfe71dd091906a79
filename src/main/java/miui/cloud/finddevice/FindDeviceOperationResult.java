/*
 * Parcelable result with public, mutable fields, written as the int followed by the string.
 * CREATOR builds new instances through the private constructor, and readFromParcel can also refill
 * an existing object. Both directions must keep the code-then-message order.
 */
package miui.cloud.finddevice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of one find-device operation: a result code and a message, which may be null.
 */
public class FindDeviceOperationResult implements Parcelable {

    public int code;

    public String message;

    public FindDeviceOperationResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    private FindDeviceOperationResult(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromParcel(Parcel parcel) {
        code = parcel.readInt();
        message = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(code);
        // A null message is written and read back as null, because writeString and readString both
        // handle null.
        parcel.writeString(message);
    }

    public static final Creator<FindDeviceOperationResult> CREATOR = new Creator<FindDeviceOperationResult>() {
        @Override
        public FindDeviceOperationResult createFromParcel(Parcel source) {
            return new FindDeviceOperationResult(source);
        }

        @Override
        public FindDeviceOperationResult[] newArray(int size) {
            return new FindDeviceOperationResult[size];
        }
    };
}
