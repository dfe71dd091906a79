/*
 * Abstract base for the count providers. Subclasses supply three counts and usually compute them
 * with the two query helpers, which close their cursor through try-with-resources. On any
 * exception the helpers log and return -1, so -1 means the count could not be read. isDebug and
 * the two capability checks are helpers a subclass can consult before its own queries.
 */
package miui.cloud.sync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Base of the per-authority sync count providers. Counts are -1 when a query fails.
 */
public abstract class SyncInfoProviderBase {
    private static final String TAG = "SyncInfoProviderBase";

    public abstract int getSyncedCount(Context context);

    public abstract int getUnsyncedCount(Context context);

    public abstract int getWifiOnlyUnsyncedCount(Context context);

    /**
     * The number of rows that match, or -1 when the query fails or gives no cursor.
     */
    protected int queryCount(Context context, Uri uri, String selection, String[] selectionArgs) {
        // A null cursor is allowed as a try-with-resources resource: close is skipped for it. The
        // null projection asks for every column even though only the row count is used.
        try (Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null)) {
            return cursor == null ? -1 : cursor.getCount();
        } catch (Exception e) {
            Log.e(TAG, "queryCount failed: " + uri, e);
            return -1;
        }
    }

    /**
     * The int in the first column of the first row for a single projection such as "count(_id)",
     * or -1 when the query fails or gives no row.
     */
    protected int queryCountByProjection(Context context, Uri uri, String projection, String selection, String[] selectionArgs) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{projection}, selection, selectionArgs, null)) {
            // An empty cursor gives -1, not 0, because moveToFirst fails. Only the first column of
            // the first row is read.
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } catch (Exception e) {
            Log.e(TAG, "queryCountByProjection failed: " + uri, e);
            return -1;
        }
    }

    protected boolean isDebug() {
        // True only when logging at debug level is enabled for this tag.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    // A missing TelephonyManager counts as no capability.
    protected boolean hasVoiceCapability(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.isVoiceCapable();
    }

    protected boolean hasSmsCapability(Context context) {
        // Same null handling as hasVoiceCapability: a missing TelephonyManager counts as no
        // capability.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.isSmsCapable();
    }
}
