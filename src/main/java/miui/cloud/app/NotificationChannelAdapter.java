package miui.cloud.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

/**
 * Static helpers over the platform notification channel API; the private constructor prevents
 * instances.
 */
public final class NotificationChannelAdapter {

    private static final String TAG = "NotificationChannelAdap";

    // Same with android.app.NotificationManager.IMPORTANCE_NONE
    /** @hide */
    public static final int IMPORTANCE_NONE = 0;

    // Same with android.app.NotificationManager.IMPORTANCE_LOW
    /** @hide */
    public static final int IMPORTANCE_LOW = 2;

    // Same with android.app.NotificationManager.IMPORTANCE_DEFAULT
    /** @hide */
    public static final int IMPORTANCE_DEFAULT = 3;

    // Same with android.app.NotificationManager.IMPORTANCE_HIGH
    /** @hide */
    public static final int IMPORTANCE_HIGH = 4;

    private NotificationChannelAdapter() {

    }

    /**
     * Build a {@link android.app.NotificationChannel} and register it.
     * @param context to get NotificationManager
     * @param id channel id
     * @param name channel name
     * @param description channel description
     * @param importance channel importance
     */
    public static void createNotificationChannel(Context context,
                                          String id,
                                          String name,
                                          String description,
                                          int importance) {
        // The importance is expected to be one of the IMPORTANCE_ constants above, whose values
        // match the platform ones, for example 3 for the default level.
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
        notificationChannel.setDescription(description);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * A convenience method to set a notification channel id on O, invoke the the same method
     * in Notification.Builder.
     * @param builder to call setChannelId on
     * @param channelId name of the channel
     */
    public static void setChannelId(Notification.Builder builder, String channelId) {
        // The id should name a channel already registered through createNotificationChannel.
        builder.setChannelId(channelId);
    }

    /**
     * A convenience method to set the channel name. This allows for changes to the channel name
     * to be reflected in the appearance of existing channels
     * @param context Context to get NotificationManager
     * @param channelId the channel identifier
     * @param name the channel name
     */
    public static void setChannelName(Context context, String channelId, String name) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        // An unknown id is logged and ignored, so callers get no exception for a channel that was
        // never created.
        if (channel == null) {
            Log.w(TAG, "Cannot find channel:" + channelId);
            return;
        }

        channel.setName(name);
        notificationManager.createNotificationChannel(channel);
    }
}
