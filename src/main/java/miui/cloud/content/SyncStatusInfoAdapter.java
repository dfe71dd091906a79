/*
 * Static helpers that read the sync count and total elapsed time from a SyncStatusInfo's
 * totalStats.
 */
package miui.cloud.content;

import android.content.SyncStatusInfo;

/**
 * Proxy for SyncStatusInfo
 */
public class SyncStatusInfoAdapter {
    public static int getNumSyncs(SyncStatusInfo info) {
        return info.totalStats.numSyncs;
    }

    public static long getTotalElapsedTime(SyncStatusInfo info) {
        return info.totalStats.totalElapsedTime;
    }
}
