/*
 * Tracks, per data content type, when a sync alert was last recorded, stored as a long in
 * MiCloudSettings. The one-argument recordTime moves the value from unset (0) to the current time,
 * and on a later call to the SETTING_NEVER_ALERT sentinel. within decides whether the alert still
 * falls inside a suppression window.
 */
package miui.cloud.util;

import android.content.Context;

import com.xiaomi.micloudsdk.provider.MiCloudSettings;

public class SyncAlertRecordHelper {
    private static final long SETTING_LAST_TIME_ALERT_DEFAULT = 0;
    /**
     * Differs from the default 0 and from real timestamps; once stored, the one-argument
     * recordTime leaves it unchanged.
     */
    public static final long SETTING_NEVER_ALERT = Long.MIN_VALUE + 1;

    // The first call stores the current time; a later call marks the alert as never shown again.
    public static void recordTime(Context context, String dataContentType) {
        long lastTime = MiCloudSettings.getLong(context.getContentResolver(), "setting_last_time_alert_" + dataContentType, SETTING_LAST_TIME_ALERT_DEFAULT);
        if (lastTime != SETTING_NEVER_ALERT) {
            long time;
            if (lastTime == SETTING_LAST_TIME_ALERT_DEFAULT) {
                time = System.currentTimeMillis();
            } else {
                time = SETTING_NEVER_ALERT;
            }
            recordTime(context, dataContentType, time);
        }
    }

    /**
     * Overwrites without checks, so any value, including 0 or the sentinel, can be forced.
     */
    public static void recordTime(Context context, String dataContentType, long time) {
        MiCloudSettings.putLong(context.getContentResolver(), "setting_last_time_alert_" + dataContentType, time);
    }

    /**
     * True when marked never-alert or when less than threshold ms have passed; for example, last
     * 1000, now 5000 and threshold 5000 give 4000 < 5000, so true.
     */
    public static boolean within(long threshold, Context context, String dataContentType) {
        long lastAlertTime = MiCloudSettings.getLong(context.getContentResolver(), "setting_last_time_alert_" + dataContentType, SETTING_LAST_TIME_ALERT_DEFAULT);
        if (lastAlertTime == SETTING_NEVER_ALERT) {
            return true;
        }
        if (System.currentTimeMillis() - lastAlertTime < threshold) {
            return true;
        }
        return false;
    }
}
