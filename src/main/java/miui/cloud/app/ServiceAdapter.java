package miui.cloud.app;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Thin forwards to the platform calls, with no version check or fallback.
 */
public class ServiceAdapter {
    /**
     * A convenience method to startForegroundService on O, invoke the the same method
     * in context.
     */
    public static ComponentName startForegroundService(Context context, Intent service) {
        // As the platform requires for foreground starts, the started service must call
        // startForeground soon after it starts.
        return context.startForegroundService(service);
    }

    /**
     * A convenience method to get ForegroundService PendingIntent, invoke the the same method
     * in PendingIntent
     */
    public static PendingIntent getForegroundServicePendingIntent(Context context, int requestCode,
                                                                  Intent intent, int flags) {
        return PendingIntent.getForegroundService(context, requestCode, intent, flags);
    }
}
