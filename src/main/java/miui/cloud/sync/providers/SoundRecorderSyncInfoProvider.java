/*
 * Reports how many sound recordings are synced and how many wait for sync by counting rows of the
 * Recordings records table with fixed selections, through the base class's queryCountByProjection.
 * The wifi-only count is the same as the plain unsynced count.
 */
package miui.cloud.sync.providers;

import android.content.Context;
import android.util.Log;

import miui.cloud.sync.SyncInfoProviderBase;
import miui.provider.Recordings;

public final class SoundRecorderSyncInfoProvider extends SyncInfoProviderBase {
   public static final String AUTHORITY = "records";
   /**
    * A recording counts as synced only when it is in the cloud and not held locally, so one kept
    * in both places is left out.
    */
   private static final String SELECTION_CLOUD_RECORDS = "in_cloud=1 AND in_local=0";
   private static final String SELECTION_DIRTY_RECORDS = "sync_dirty=1";
   private static final String TAG = "SoundRecorderSyncInfoProvider";

   @Override
   public int getSyncedCount(Context context) {
      int count = this.queryCountByProjection(context, Recordings.Records.CONTENT_URI, "count(_id)", SELECTION_CLOUD_RECORDS, null);
      if (this.isDebug()) {
         StringBuilder message = new StringBuilder();
         message.append("getSyncedRecordsCount count = ");
         message.append(count);
         Log.d(TAG, message.toString());
      }

      return count;
   }

   @Override
   public int getUnsyncedCount(Context context) {
      int count = this.queryCountByProjection(context, Recordings.Records.CONTENT_URI, "count(_id)", SELECTION_DIRTY_RECORDS, null);
      if (this.isDebug()) {
         StringBuilder message = new StringBuilder();
         message.append("getDirtyRecordsCount count = ");
         message.append(count);
         Log.d(TAG, message.toString());
      }

      return count;
   }

   @Override
   public int getWifiOnlyUnsyncedCount(Context context) {
      // No extra filter is applied, so both unsynced methods return the same number.
      return this.getUnsyncedCount(context);
   }
}
