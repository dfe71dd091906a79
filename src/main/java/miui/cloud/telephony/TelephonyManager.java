/*
 * Stateless eager singleton that forwards one query to the platform's TelephonyManager.
 */
package miui.cloud.telephony;

/**
 * Thin adapter over the platform's default TelephonyManager.
 */
public class TelephonyManager {
    private static final TelephonyManager sInstance = new TelephonyManager();

    public static TelephonyManager getDefault() {
        return sInstance;
    }

    /**
     * The number of phone slots the platform reports, for example 2 on a dual-SIM device.
     */
    public int getPhoneCount() {
        return android.telephony.TelephonyManager.getDefault().getPhoneCount();
    }
}
