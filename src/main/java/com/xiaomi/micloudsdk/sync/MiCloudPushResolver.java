/*
 * Asks a push service in another package to bind to an intent the caller supplies, by starting
 * that service with the intent wrapped as an extra. The wakeful variant also holds a partial wake
 * lock, tagged with a numeric id stored in the intent. The lock is held until the intent is passed
 * back to completeWakefulPush or the lock's timeout ends. The map of locks and the id counter are
 * shared static state, guarded together by locking the map.
 */
package com.xiaomi.micloudsdk.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

import java.util.List;

public class MiCloudPushResolver {
    /**
     * Maps each outstanding id to its lock; it is touched only while synchronized on this array.
     */
    private static final SparseArray<PowerManager.WakeLock> ACQUIRED_WAKE_LOCKS = new SparseArray<>();
    private static final String ACTION_BIND_PUSH_SERVICE = "com.xiaomi.xmsf.sync.BIND_PUSH_SERVICE";
    public static final String CLS_NAME_MICLOUD_PUSH_SERVICE = "com.miui.micloudsync.push.MicloudPushService";
    private static final String CLS_NAME_MICLOUD_PUSH_SERVICE_V2 = "com.miui.cloudservice.push.MiCloudPushService";
    private static final String EXTRA_WAKE_LOCK_ID = "extra_micloudsync_wake_lock_id";
    public static final String KEY_TO_BIND_INTENT = "key_to_bind_intent";
    private static final String PKG_NAME_CLOUDSERVICE = "com.miui.cloudservice";
    public static final String PKG_NAME_MICLOUD_SYNC = "com.miui.micloudsync";
    private static final String PKG_NAME_XMSF = "com.xiaomi.xmsf";
    private static final String TAG = "MiCloudPushResolver";
    private static int sWakeLockId = 1;

    private MiCloudPushResolver() {
    }

    private static void checkPushIntent(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException("Must specify intent to bind!");
        }
    }

    public static void completeWakefulPush(Intent intent) {
        // An id of 0 means the intent never went through requestWakefulPush, so nothing is
        // released; requestWakefulPush always hands out ids of at least 1.
        int wakeLockId = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (wakeLockId != 0) {
            synchronized (ACQUIRED_WAKE_LOCKS) {
                PowerManager.WakeLock wakeLock = ACQUIRED_WAKE_LOCKS.get(wakeLockId);
                if (wakeLock != null) {
                    wakeLock.release();
                    ACQUIRED_WAKE_LOCKS.remove(wakeLockId);
                } else {
                    // Reached when this id was already completed or its lock was never stored.
                    Log.w(TAG, "No wake lock...");
                }
            }
        }
    }

    public static ComponentName getServiceComponent(Context context) {
        ComponentName componentName = new ComponentName(PKG_NAME_CLOUDSERVICE, CLS_NAME_MICLOUD_PUSH_SERVICE_V2);
        List queryIntentServices = context.getPackageManager().queryIntentServices(new Intent().setComponent(componentName), 0);
        // Prefers the newer service in com.miui.cloudservice when the package manager resolves it;
        // a null or empty result falls back to the older micloudsync component.
        return (queryIntentServices == null || queryIntentServices.isEmpty()) ? new ComponentName(PKG_NAME_MICLOUD_SYNC, CLS_NAME_MICLOUD_PUSH_SERVICE) : componentName;
    }

    private static void notifyBindService(Context context, Intent intent) {
        Intent bindIntent = new Intent(ACTION_BIND_PUSH_SERVICE);
        bindIntent.setPackage(PKG_NAME_XMSF);
        bindIntent.putExtra(KEY_TO_BIND_INTENT, intent);
        context.startService(bindIntent);
    }

    public static void requestPush(Context context, Intent intent) {
        checkPushIntent(intent);
        notifyBindService(context, intent);
    }

    public static void requestWakefulPush(Context context, Intent intent) {
        checkPushIntent(intent);
        synchronized (ACQUIRED_WAKE_LOCKS) {
            int wakeLockId = sWakeLockId;
            sWakeLockId++;
            // Keeps ids positive: once Integer.MAX_VALUE has been handed out, the increment wraps
            // to Integer.MIN_VALUE and the counter restarts at 1, leaving 0 free as the no-lock
            // marker.
            if (sWakeLockId <= 0) {
                sWakeLockId = 1;
            }
            // The extra must be set before notifyBindService, because the intent travels inside
            // the bind request that call sends.
            intent.putExtra(EXTRA_WAKE_LOCK_ID, wakeLockId);
            notifyBindService(context, intent);
            PowerManager.WakeLock newWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "push:" + intent.getAction());
            // Turning off reference counting lets the single release in completeWakefulPush free
            // the lock; the 60-second timeout frees it if completion never arrives.
            newWakeLock.setReferenceCounted(false);
            newWakeLock.acquire(60000);
            ACQUIRED_WAKE_LOCKS.put(wakeLockId, newWakeLock);
        }
    }
}
