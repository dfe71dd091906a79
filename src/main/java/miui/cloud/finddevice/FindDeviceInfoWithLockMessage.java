/*
 * Parcelable pair of a FindDeviceInfo and a LockMessage, for passing across binder. writeToParcel
 * and readFromParcel must keep the same order, FindDeviceInfo first and then LockMessage, each
 * behind its own marker. New instances come from CREATOR through the private Parcel constructor,
 * while readFromParcel can also refill an existing object.
 */
package miui.cloud.finddevice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A FindDeviceInfo with the LockMessage shown on the locked device. Either part may be null.
 */
public class FindDeviceInfoWithLockMessage implements Parcelable {

    public FindDeviceInfo findDeviceInfo;

    public LockMessage lockMessage;

    public FindDeviceInfoWithLockMessage(FindDeviceInfo findDeviceInfo, LockMessage lockMessage) {
        this.findDeviceInfo = findDeviceInfo;
        this.lockMessage = lockMessage;
    }

    private FindDeviceInfoWithLockMessage(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each part follows a marker int, 0 for null. LockMessage is not Parcelable, so its own
     * readFromParcel and writeToParcel are called.
     */
    public void readFromParcel(Parcel parcel) {
        // FindDeviceInfo.CREATOR is called directly because writeToParcel writes no class name, so
        // both sides must agree on the type.
        findDeviceInfo = parcel.readInt() != 0 ? FindDeviceInfo.CREATOR.createFromParcel(parcel) : null;
        // Resetting to null first means refilling an existing object with a 0 marker does not keep
        // its old LockMessage.
        lockMessage = null;
        if (parcel.readInt() != 0) {
            lockMessage = new LockMessage();
            lockMessage.readFromParcel(parcel);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Two null parts are written as just the ints 0 and 0.
        parcel.writeInt(findDeviceInfo != null ? 1 : 0);
        if (findDeviceInfo != null) {
            findDeviceInfo.writeToParcel(parcel, flags);
        }
        parcel.writeInt(lockMessage != null ? 1 : 0);
        if (lockMessage != null) {
            lockMessage.writeToParcel(parcel);
        }
    }

    public static final Creator<FindDeviceInfoWithLockMessage> CREATOR = new Creator<FindDeviceInfoWithLockMessage>() {
        @Override
        public FindDeviceInfoWithLockMessage createFromParcel(Parcel source) {
            return new FindDeviceInfoWithLockMessage(source);
        }

        @Override
        public FindDeviceInfoWithLockMessage[] newArray(int size) {
            return new FindDeviceInfoWithLockMessage[size];
        }
    };
}
