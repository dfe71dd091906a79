/*
 * Holds the open and locked flags and six identifying strings for a find-device record, and
 * carries them across Android Parcels. writeToParcel writes the two flags as ints and then the six
 * strings in a fixed order, and readFromParcel reads them back in that same order, so CREATOR can
 * rebuild an instance through the private Parcel constructor. copyFrom and the copy constructor
 * assign every field one by one, and getDebugString gives a readable dump that also accepts null.
 */
package miui.cloud.finddevice;

import android.os.Parcel;
import android.os.Parcelable;

public class FindDeviceInfo implements Parcelable {

    public boolean isOpen;

    public boolean isLocked;

    public String sessionUserId;
    public String displayId;
    public String fid;
    public String email;
    public String phone;

    public String findToken;

    public FindDeviceInfo() {

    }

    /**
     * The source must not be null, because copyFrom reads its fields directly.
     */
    public FindDeviceInfo(FindDeviceInfo findDeviceInfo) {
        copyFrom(findDeviceInfo);
    }

    private FindDeviceInfo(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * A null record gives the text "NULL" instead of throwing; any other record formats all eight
     * fields.
     */
    public static String getDebugString(FindDeviceInfo findDeviceInfo) {
        return (findDeviceInfo == null) ? "NULL" : findDeviceInfo.toDebugString();
    }

    private String toDebugString() {
        return "FindDeviceInfo{" +
                "isOpen=" + isOpen +
                ", isLocked=" + isLocked +
                ", sessionUserId='" + sessionUserId + '\'' +
                ", displayId='" + displayId + '\'' +
                ", fid='" + fid + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", findToken='" + findToken + '\'' +
                '}';
    }

    /**
     * Strings are shared by reference, not copied; a null argument throws NullPointerException.
     */
    public void copyFrom(FindDeviceInfo findDeviceInfo) {
        isOpen = findDeviceInfo.isOpen;
        isLocked = findDeviceInfo.isLocked;
        sessionUserId = findDeviceInfo.sessionUserId;
        displayId = findDeviceInfo.displayId;
        fid = findDeviceInfo.fid;
        email = findDeviceInfo.email;
        phone = findDeviceInfo.phone;
        findToken = findDeviceInfo.findToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromParcel(Parcel parcel) {
        // Any nonzero int reads as true, so the 1 that writeToParcel writes for true comes back as
        // true.
        isOpen = parcel.readInt() != 0;
        isLocked = parcel.readInt() != 0;
        // These reads must stay in the same order as the writes; swapping one shifts each later
        // string into the wrong field.
        sessionUserId = parcel.readString();
        displayId = parcel.readString();
        fid = parcel.readString();
        email = parcel.readString();
        phone = parcel.readString();
        findToken = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(isOpen ? 1 : 0);
        parcel.writeInt(isLocked ? 1 : 0);
        parcel.writeString(sessionUserId);
        parcel.writeString(displayId);
        parcel.writeString(fid);
        parcel.writeString(email);
        parcel.writeString(phone);
        parcel.writeString(findToken);
    }


    /**
     * Parcel uses this object to rebuild instances, and newArray returns an array whose slots are
     * all null.
     */
    public static final Creator<FindDeviceInfo> CREATOR = new Creator<FindDeviceInfo>() {
        @Override
        public FindDeviceInfo createFromParcel(Parcel source) {
            return new FindDeviceInfo(source);
        }

        @Override
        public FindDeviceInfo[] newArray(int size) {
            return new FindDeviceInfo[size];
        }
    };
}
