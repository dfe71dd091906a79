/*
 * Counts call-log rows that are synced to the cloud or still waiting to sync, limited to call
 * types 1, 2, 3, 4 and 10 with a non-empty number. Without voice capability both counts return -1,
 * and without a Xiaomi account both return 0. The unsynced count is 0 when automatic sync is off
 * for the call_log authority. On a device with more than one SIM slot it adds per-slot counts,
 * only for slots whose per-SIM auto sync is on, matching rows by that slot's subscription id. A -1
 * from any query ends the count with -1.
 */
package miui.cloud.sync.providers;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.CallLog;
import android.util.Log;

import miui.accounts.ExtraAccountManager;
import miui.cloud.helper.SdkHelper;
import miui.cloud.sync.SyncInfoProviderBase;
import miui.cloud.telephony.SubscriptionManager;
import miui.cloud.telephony.TelephonyManager;
import miui.cloud.util.MiCloudSyncUtils;

public final class CalllogSyncInfoProvider extends SyncInfoProviderBase {
    public static final String AUTHORITY = "call_log";
    private static final String SYNCED_CALL_LOGS_SELECTION = "(type IN (1,2,3,4,10)) AND number!='' AND mark_deleted=0 AND source_id IS NOT NULL";
    private static final String TAG = "CalllogSyncInfoProvider";
    /**
     * A row is unsynced when it was never uploaded and is not deleted, or when it was uploaded and
     * has since been marked deleted. A row with no source_id that is marked deleted is in neither
     * this selection nor the synced one.
     */
    private static final String UNSYNCED_CALL_LOGS_SELECTION = "(type IN (1,2,3,4,10)) AND number!='' AND (source_id IS NULL AND mark_deleted=0 OR source_id IS NOT NULL AND mark_deleted=1)";
    private static final String VALID_CALL_LOGS_SELECTION = "(type IN (1,2,3,4,10)) AND number!=''";
    private static final String VALID_CALL_LOG_TYPES = "(1,2,3,4,10)";

    private int getCalllogDirtyCount(Context context) {
        return queryCount(context, CallLog.Calls.CONTENT_URI, UNSYNCED_CALL_LOGS_SELECTION, null);
    }

    private int getCalllogDirtyCount(Context context, int slot) {
        // MIUI call logs store the SIM in "simid", other systems in "subscription_id"
        String qualifiedSimidColumnName = SdkHelper.isMiuiSystem() ? "simid" : "subscription_id";
        int subscriptionId = SubscriptionManager.getDefault().getSubscriptionIdForSlot(slot);
        // The subscription id is bound as a selection argument. For example, a slot whose
        // subscription id is 2 queries "simid=? AND ..." with the argument "2" on MIUI.
        return queryCount(context, CallLog.Calls.CONTENT_URI, qualifiedSimidColumnName + "=? AND " + UNSYNCED_CALL_LOGS_SELECTION, new String[]{String.valueOf(subscriptionId)});
    }

    @Override
    public int getSyncedCount(Context context) {
        if (hasVoiceCapability(context)) {
            Account account = ExtraAccountManager.getXiaomiAccount(context);
            if (account == null) {
                if (isDebug()) {
                    Log.d(TAG, "getSyncedCount(): no xiaomi account");
                }
                return 0;
            }
            int syncedCount = queryCount(context, CallLog.Calls.CONTENT_URI, SYNCED_CALL_LOGS_SELECTION, null);
            if (isDebug()) {
                Log.d(TAG, "getSyncedCount(): count=" + syncedCount);
            }
            return syncedCount;
        }
        Log.d(TAG, "getSyncedCount(): no voice feature");
        // Callers get the same -1 here that they get when a query returns -1.
        return -1;
    }

    @Override
    public int getUnsyncedCount(Context context) {
        if (hasVoiceCapability(context)) {
            int dirty;
            Account account = ExtraAccountManager.getXiaomiAccount(context);
            if (account == null) {
                if (isDebug()) {
                    Log.d(TAG, "no xiaomi account when getUnsyncedCount");
                }
                return 0;
            } else if (ContentResolver.getSyncAutomatically(account, AUTHORITY)) {
                int phoneCount = TelephonyManager.getDefault().getPhoneCount();
                int count = 0;
                // With one slot, or a phone count of 0, every matching row is counted without
                // filtering by SIM.
                if (phoneCount > 1) {
                    // Only count SIM slots that have auto sync enabled
                    int i = 0;
                    while (i < phoneCount) {
                        if (MiCloudSyncUtils.getAutoSyncForSim(context.getContentResolver(), i, account, AUTHORITY)) {
                            dirty = getCalllogDirtyCount(context, i);
                            // One -1 discards the whole sum. For example, 5 rows on slot 0 and -1
                            // on slot 1 give -1, while a slot with auto sync off adds nothing.
                            if (dirty == -1) {
                                return -1;
                            }
                            count += dirty;
                        }
                        i++;
                    }
                    dirty = count;
                } else {
                    dirty = getCalllogDirtyCount(context);
                    if (dirty == -1) {
                        return -1;
                    }
                }
                if (isDebug()) {
                    Log.d(TAG, "getUnsyncedCount(): count=" + dirty);
                }
                return dirty;
            } else {
                if (isDebug()) {
                    Log.d(TAG, "can not sync and no need count");
                }
                return 0;
            }
        }
        Log.d(TAG, "getUnsyncedCount(): no voice feature");
        return -1;
    }

    @Override
    public int getWifiOnlyUnsyncedCount(Context context) {
        return 0;
    }
}
