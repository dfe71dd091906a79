/*
 * Reports how many browser bookmarks and history entries are already synced or still waiting to
 * sync, by running count queries with fixed selections against the browser's content provider.
 * Each public total adds a bookmark count and a history count, and a -1 from either query is
 * returned as -1 instead of being added. The Wi-Fi-only unsynced count is a constant 0.
 */
package miui.cloud.sync.providers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import miui.cloud.sync.SyncInfoProviderBase;

public final class BrowserSyncInfoProvider extends SyncInfoProviderBase {
    public static final String AUTHORITY = "com.miui.browser";
    private static final Uri AUTHORITY_URI = Uri.parse("content://com.miui.browser");
    private static final Uri BOOKMARK_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "bookmarks");
    /**
     * Every bookmark selection excludes the row with _id 1, so that row never counts as synced or
     * unsynced.
     */
    private static final String BOOKMARK_SELECTION_ALL = "_id != 1";
    private static final String DIRTY_BOOKMARK_SELECTION = "_id != 1 AND dirty=1";
    private static final String DIRTY_HISTORY_SELECTION = "(sourceid IS NULL OR deleted=1)";
    private static final Uri HISTORY_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "historysync");
    /**
     * A bookmark counts as synced only when it is not dirty and has a sourceid, so a clean row
     * that has no sourceid is in neither count.
     */
    private static final String SYNCED_BOOKMARK_SELECTION = "_id != 1 AND dirty =0  AND sourceid is not null";
    /**
     * This is the exact opposite of the dirty history selection, so each history row whose columns
     * are non-null is counted once, as either synced or unsynced.
     */
    private static final String SYNCED_HISTORY_SELECTION = "(sourceid IS not NULL AND deleted=0)";
    private static final String TAG = "BrowserSyncInfoProvider";

    private int getBookmarksDirtyCount(Context context) {
        int count = queryCount(context, BOOKMARK_CONTENT_URI, DIRTY_BOOKMARK_SELECTION, null);
        if (isDebug()) {
            Log.d(TAG, "getBrowserDirtyBookmarksCount count = " + count);
        }
        return count;
    }

    private int getBookmarksSyncedCount(Context context) {
        int count = queryCount(context, BOOKMARK_CONTENT_URI, SYNCED_BOOKMARK_SELECTION, null);
        if (isDebug()) {
            Log.d(TAG, "getBrowserSyncedBookmarksCount count = " + count);
        }
        return count;
    }

    private int getHistoryDirtyCount(Context context) {
        int count = queryCount(context, HISTORY_CONTENT_URI, DIRTY_HISTORY_SELECTION, null);
        if (isDebug()) {
            Log.d(TAG, "getBrowserDirtyHistoryCount count = " + count);
        }
        return count;
    }

    private int getHistorySyncedCount(Context context) {
        int count = queryCount(context, HISTORY_CONTENT_URI, SYNCED_HISTORY_SELECTION, null);
        if (isDebug()) {
            Log.d(TAG, "getBrowserSyncedHistoryCount count = " + count);
        }
        return count;
    }

    @Override
    public int getSyncedCount(Context context) {
        int bookmarkSynced = getBookmarksSyncedCount(context);
        int historySynced = getHistorySyncedCount(context);
        // The parts are not summed when a query returns -1. For example, 12 synced bookmarks and a
        // history result of -1 give -1, not 11.
        if (bookmarkSynced == -1 || historySynced == -1) {
            return -1;
        }
        return bookmarkSynced + historySynced;
    }

    @Override
    public int getUnsyncedCount(Context context) {
        int bookmarkDirty = getBookmarksDirtyCount(context);
        int historyDirty = getHistoryDirtyCount(context);
        if (bookmarkDirty == -1 || historyDirty == -1) {
            return -1;
        }
        return bookmarkDirty + historyDirty;
    }

    @Override
    public int getWifiOnlyUnsyncedCount(Context context) {
        return 0;
    }
}
