/*
 * Counts messages in the sms, mms and rms_log content providers to report how many are already
 * synced to the signed-in Xiaomi account and how many still wait for sync. Each public count first
 * checks SMS capability and the account. It then calls private helpers, most of which build one
 * SQL selection string and run a count(_id) query through the base class's queryCountByProjection.
 * The SIM column name is picked on each build by getSimOrSubId. A -1 from any helper becomes the
 * whole result instead of being added in. Unsynced counting splits by SIM slot when the device
 * reports more than one phone.
 */
package miui.cloud.sync.providers;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import miui.accounts.ExtraAccountManager;
import miui.cloud.helper.SdkHelper;
import miui.cloud.sync.SyncInfoProviderBase;
import miui.cloud.telephony.SubscriptionManager;
import miui.cloud.telephony.TelephonyManager;
import miui.cloud.util.MiCloudSyncUtils;

public final class SmsSyncInfoProvider extends SyncInfoProviderBase {
   /**
    * getUnsyncedCount passes this authority to getSyncAutomatically and getAutoSyncForSim, so the
    * account's auto-sync setting for it decides whether pending messages are counted at all.
    */
   public static final String AUTHORITY = "sms";
   public static final String SIM_ID = "sim_id";
   /**
    * Column name used for the SIM filter when the system is not MIUI; unlike SIM_ID it is not
    * exposed to other classes.
    */
   private static final String SUB_ID = "sub_id";
   private static final String TAG = "MmsSyncInfoProvider";
   /**
    * Rows whose SIM column is -1 are left out of every count that is not per slot.
    */
   private final int INVALID_SIM_ID = -1;
   /**
    * The three URIs are built once per instance and add privacy_flag=2 to every count query;
    * mms_uri serves the MMS helpers, rms_uri the rms_log helpers and sms_uri the SMS helpers.
    */
   private final Uri mms_uri = Uri.parse("content://mms").buildUpon().appendQueryParameter("privacy_flag", "2").build();
   private final Uri rms_uri = Uri.parse("content://rms/rms_log").buildUpon().appendQueryParameter("privacy_flag", "2").build();
   private final Uri sms_uri = Uri.parse("content://sms").buildUpon().appendQueryParameter("privacy_flag", "2").build();

   /**
    * Counts MMS rows with a SIM value other than -1, owned by the given account or by none, and
    * with block_type at most 1, whatever their sync_state. On MIUI with account name n the
    * selection reads "sim_id!=-1 AND (account IS NULL OR account=n) AND block_type<=1".
    */
   private int getMmsDataCount(Account account, Context context) {
      StringBuilder selection = new StringBuilder();
      selection.append(getSimOrSubId());
      selection.append("!=");
      selection.append(INVALID_SIM_ID);
      selection.append(" AND ");
      selection.append("(");
      selection.append("account");
      selection.append(" IS NULL");
      selection.append(" OR ");
      selection.append("account");
      selection.append("=");
      selection.append(account.name);
      selection.append(")");
      selection.append(" AND ");
      selection.append("block_type");
      selection.append("<=");
      selection.append(1);
      return this.queryCountByProjection(context, this.mms_uri, "count(_id)", selection.toString(), null);
   }

   /**
    * Same filter as getMmsDataCount plus sync_state 0 or 1, which this class counts as not yet
    * synced. Rows with a NULL account are included, so messages not yet tied to any account still
    * count as pending.
    */
   private int getMmsDirtyCount(Account account, Context context) {
      StringBuilder selection = new StringBuilder();
      selection.append(getSimOrSubId());
      selection.append("!=");
      selection.append(INVALID_SIM_ID);
      selection.append(" AND ");
      selection.append("(");
      selection.append("account");
      selection.append(" IS NULL");
      selection.append(" OR ");
      selection.append("account");
      selection.append("=");
      selection.append(account.name);
      selection.append(")");
      selection.append(" AND ");
      selection.append("block_type");
      selection.append("<=");
      selection.append(1);
      selection.append(" AND ");
      selection.append("sync_state");
      selection.append(" IN (");
      selection.append(0);
      selection.append(", ");
      selection.append(1);
      selection.append(")");
      int count = this.queryCountByProjection(context, this.mms_uri, "count(_id)", selection.toString(), null);
      if (this.isDebug()) {
         StringBuilder message = new StringBuilder();
         message.append("getDirtyMmsCount mms count = ");
         message.append(count);
         Log.d(TAG, message.toString());
      }

      return count;
   }

   /**
    * Per-slot variant: the slot index is mapped to a subscription id, and the SIM column must
    * equal that id rather than merely differ from -1. For example, if slot 1 maps to subscription
    * 3 on a non-MIUI build, the selection starts "sub_id=3 AND" and then adds the same account,
    * block_type and sync_state filters.
    */
   private int getMmsDirtyCount(Account account, Context context, int slot) {
      int subscriptionId = SubscriptionManager.getDefault().getSubscriptionIdForSlot(slot);
      StringBuilder selection = new StringBuilder();
      selection.append(getSimOrSubId());
      selection.append("=");
      selection.append(subscriptionId);
      selection.append(" AND ");
      selection.append("(");
      selection.append("account");
      selection.append(" IS NULL");
      selection.append(" OR ");
      selection.append("account");
      selection.append("=");
      selection.append(account.name);
      selection.append(")");
      selection.append(" AND ");
      selection.append("block_type");
      selection.append("<=");
      selection.append(1);
      selection.append(" AND ");
      selection.append("sync_state");
      selection.append(" IN (");
      selection.append(0);
      selection.append(", ");
      selection.append(1);
      selection.append(")");
      int count = this.queryCountByProjection(context, this.mms_uri, "count(_id)", selection.toString(), null);
      if (this.isDebug()) {
         StringBuilder message = new StringBuilder();
         message.append("Sim index:");
         message.append(subscriptionId);
         message.append(" getDirtyMmsCount mms count = ");
         message.append(count);
         Log.d(TAG, message.toString());
      }

      return count;
   }

   /**
    * Synced counts differ from dirty ones in two ways: account must equal the given name, so rows
    * with a NULL account are left out, and sync_state must be 2.
    */
   private int getMmsSyncedCount(Account account, Context context) {
      StringBuilder selection = new StringBuilder();
      selection.append(getSimOrSubId());
      selection.append("!=");
      selection.append(INVALID_SIM_ID);
      selection.append(" AND ");
      selection.append("account");
      selection.append("=");
      selection.append(account.name);
      selection.append(" AND ");
      selection.append("block_type");
      selection.append("<=");
      selection.append(1);
      selection.append(" AND ");
      selection.append("sync_state");
      selection.append(" IN (");
      selection.append(2);
      selection.append(")");
      int count = this.queryCountByProjection(context, this.mms_uri, "count(_id)", selection.toString(), null);
      if (this.isDebug()) {
         StringBuilder message = new StringBuilder();
         message.append("getSyncedMmsCount mms count = ");
         message.append(count);
         Log.d(TAG, message.toString());
      }

      return count;
   }

   /**
    * Used by the single-phone path of getUnsyncedCount; it passes wifiOnly false, so no
    * deleted/source or message-type filter is added.
    */
   private int getRmsDirtyCount(Account account, Context context) {
      return this.getRmsDirtyCount(account, context, false);
   }

   /**
    * Same per-slot rules as the slot overload of getMmsDirtyCount, run against rms_log.
    */
   private int getRmsDirtyCount(Account account, Context context, int slot) {
      int subscriptionId = SubscriptionManager.getDefault().getSubscriptionIdForSlot(slot);
      StringBuilder selection = new StringBuilder();
      selection.append(getSimOrSubId());
      selection.append("=");
      selection.append(subscriptionId);
      selection.append(" AND ");
      selection.append("(");
      selection.append("account");
      selection.append(" IS NULL");
      selection.append(" OR ");
      selection.append("account");
      selection.append("=");
      selection.append(account.name);
      selection.append(")");
      selection.append(" AND ");
      selection.append("block_type");
      selection.append("<=");
      selection.append(1);
      selection.append(" AND ");
      selection.append("sync_state");
      selection.append(" IN (");
      selection.append(0);
      selection.append(", ");
      selection.append(1);
      selection.append(")");
      int count = this.queryCountByProjection(context, this.rms_uri, "count(_id)", selection.toString(), null);
      if (this.isDebug()) {
         StringBuilder message = new StringBuilder();
         message.append("Sim index:");
         message.append(subscriptionId);
         message.append(" getDirtyRmsCount rms count = ");
         message.append(count);
         Log.d(TAG, message.toString());
      }

      return count;
   }

   /**
    * Builds the shared dirty filter and, only when wifiOnly is true, ANDs on a parenthesised OR
    * group. The outer parentheses keep the OR from loosening the SIM, account, block_type and
    * sync_state conditions before it.
    */
   private int getRmsDirtyCount(Account account, Context context, boolean wifiOnly) {
      StringBuilder selection = new StringBuilder();
      selection.append(getSimOrSubId());
      selection.append("!=");
      selection.append(INVALID_SIM_ID);
      selection.append(" AND ");
      selection.append("(");
      selection.append("account");
      selection.append(" IS NULL");
      selection.append(" OR ");
      selection.append("account");
      selection.append("=");
      selection.append(account.name);
      selection.append(")");
      selection.append(" AND ");
      selection.append("block_type");
      selection.append("<=");
      selection.append(1);
      selection.append(" AND ");
      selection.append("sync_state");
      selection.append(" IN (");
      selection.append(0);
      selection.append(", ");
      selection.append(1);
      selection.append(")");
      // baseSelection is kept as is, so the non-wifi path queries exactly the shared filter.
      String baseSelection = selection.toString();
      String finalSelection = baseSelection;
      if (wifiOnly) {
         // Restrict to deleted entries with a source, or entries of message type 0
         StringBuilder wifiSelection = new StringBuilder();
         wifiSelection.append(baseSelection);
         wifiSelection.append(" AND ");
         wifiSelection.append("(");
         wifiSelection.append("(");
         wifiSelection.append("deleted");
         wifiSelection.append("=1");
         wifiSelection.append(" AND ");
         wifiSelection.append("source");
         wifiSelection.append(" IS NOT NULL)");
         wifiSelection.append(" OR ");
         wifiSelection.append("(rms_message_type=0)");
         wifiSelection.append(")");
         finalSelection = wifiSelection.toString();
      }

      int count = this.queryCountByProjection(context, this.rms_uri, "count(_id)", finalSelection, null);
      if (this.isDebug()) {
         StringBuilder message = new StringBuilder();
         message.append("getDirtyRmsCount rms count = ");
         message.append(count);
         Log.d(TAG, message.toString());
      }

      return count;
   }

   /**
    * Same rules as getMmsSyncedCount, run against rms_log.
    */
   private int getRmsSyncedCount(Account account, Context context) {
      StringBuilder selection = new StringBuilder();
      selection.append(getSimOrSubId());
      selection.append("!=");
      selection.append(INVALID_SIM_ID);
      selection.append(" AND ");
      selection.append("account");
      selection.append("=");
      selection.append(account.name);
      selection.append(" AND ");
      selection.append("block_type");
      selection.append("<=");
      selection.append(1);
      selection.append(" AND ");
      selection.append("sync_state");
      selection.append(" IN (");
      selection.append(2);
      selection.append(")");
      int count = this.queryCountByProjection(context, this.rms_uri, "count(_id)", selection.toString(), null);
      if (this.isDebug()) {
         StringBuilder message = new StringBuilder();
         message.append("getSyncedRmsCount rms count = ");
         message.append(count);
         Log.d(TAG, message.toString());
      }

      return count;
   }

   // The SIM column is named differently on MIUI and other systems
   private static final String getSimOrSubId() {
      return SdkHelper.isMiuiSystem() ? SIM_ID : SUB_ID;
   }

   /**
    * SMS counterpart of getMmsDataCount, with the same selection against sms_uri.
    */
   private int getSmsDataCount(Account account, Context context) {
      StringBuilder selection = new StringBuilder();
      selection.append(getSimOrSubId());
      selection.append("!=");
      selection.append(INVALID_SIM_ID);
      selection.append(" AND ");
      selection.append("(");
      selection.append("account");
      selection.append(" IS NULL");
      selection.append(" OR ");
      selection.append("account");
      selection.append("=");
      selection.append(account.name);
      selection.append(")");
      selection.append(" AND ");
      selection.append("block_type");
      selection.append("<=");
      selection.append(1);
      return this.queryCountByProjection(context, this.sms_uri, "count(_id)", selection.toString(), null);
   }

   /**
    * SMS counterpart of the slot-free getMmsDirtyCount: sync_state 0 or 1, NULL-account rows
    * included.
    */
   private int getSmsDirtyCount(Account account, Context context) {
      StringBuilder selection = new StringBuilder();
      selection.append(getSimOrSubId());
      selection.append("!=");
      selection.append(INVALID_SIM_ID);
      selection.append(" AND ");
      selection.append("(");
      selection.append("account");
      selection.append(" IS NULL");
      selection.append(" OR ");
      selection.append("account");
      selection.append("=");
      selection.append(account.name);
      selection.append(")");
      selection.append(" AND ");
      selection.append("block_type");
      selection.append("<=");
      selection.append(1);
      selection.append(" AND ");
      selection.append("sync_state");
      selection.append(" IN (");
      selection.append(0);
      selection.append(", ");
      selection.append(1);
      selection.append(")");
      int count = this.queryCountByProjection(context, this.sms_uri, "count(_id)", selection.toString(), null);
      if (this.isDebug()) {
         StringBuilder message = new StringBuilder();
         message.append("getDirtySmsCount sms count = ");
         message.append(count);
         Log.d(TAG, message.toString());
      }

      return count;
   }

   /**
    * SMS counterpart of the slot overload of getMmsDirtyCount: the SIM column must equal the
    * subscription id mapped from the slot.
    */
   private int getSmsDirtyCount(Account account, Context context, int slot) {
      int subscriptionId = SubscriptionManager.getDefault().getSubscriptionIdForSlot(slot);
      StringBuilder selection = new StringBuilder();
      selection.append(getSimOrSubId());
      selection.append("=");
      selection.append(subscriptionId);
      selection.append(" AND ");
      selection.append("(");
      selection.append("account");
      selection.append(" IS NULL");
      selection.append(" OR ");
      selection.append("account");
      selection.append("=");
      selection.append(account.name);
      selection.append(")");
      selection.append(" AND ");
      selection.append("block_type");
      selection.append("<=");
      selection.append(1);
      selection.append(" AND ");
      selection.append("sync_state");
      selection.append(" IN (");
      selection.append(0);
      selection.append(", ");
      selection.append(1);
      selection.append(")");
      int count = this.queryCountByProjection(context, this.sms_uri, "count(_id)", selection.toString(), null);
      if (this.isDebug()) {
         StringBuilder message = new StringBuilder();
         message.append("Sim id:");
         message.append(subscriptionId);
         message.append(" getDirtySmsCount sms count = ");
         message.append(count);
         Log.d(TAG, message.toString());
      }

      return count;
   }

   /**
    * SMS counterpart of getMmsSyncedCount: the account must match exactly and sync_state must be
    * 2.
    */
   private int getSmsSyncedCount(Account account, Context context) {
      StringBuilder selection = new StringBuilder();
      selection.append(getSimOrSubId());
      selection.append("!=");
      selection.append(INVALID_SIM_ID);
      selection.append(" AND ");
      selection.append("account");
      selection.append("=");
      selection.append(account.name);
      selection.append(" AND ");
      selection.append("block_type");
      selection.append("<=");
      selection.append(1);
      selection.append(" AND ");
      selection.append("sync_state");
      selection.append(" IN (");
      selection.append(2);
      selection.append(")");
      int count = this.queryCountByProjection(context, this.sms_uri, "count(_id)", selection.toString(), null);
      if (this.isDebug()) {
         StringBuilder message = new StringBuilder();
         message.append("getSyncedSmsCount sms count = ");
         message.append(count);
         Log.d(TAG, message.toString());
      }

      return count;
   }

   /**
    * Returns 0 when the device lacks SMS capability or no Xiaomi account exists, so callers cannot
    * tell those cases from an empty store. Otherwise it adds the three synced counts: for example,
    * 10 SMS, 2 MMS and 0 RMS give 12, while -1 from any one of them makes the total -1.
    */
   @Override
   public int getSyncedCount(Context context) {
      if (!this.hasSmsCapability(context)) {
         return 0;
      } else {
         Account account = ExtraAccountManager.getXiaomiAccount(context);
         if (account == null) {
            if (this.isDebug()) {
               Log.d(TAG, "no xiaomi account when getSyncedCount");
            }

            return 0;
         } else {
            // All three queries run before any -1 check, so a failing SMS count does not stop the
            // MMS and RMS queries.
            int smsSyncedCount = this.getSmsSyncedCount(account, context);
            int mmsSyncedCount = this.getMmsSyncedCount(account, context);
            int rmsSyncedCount = this.getRmsSyncedCount(account, context);
            int syncedCount;
            if (smsSyncedCount != -1 && mmsSyncedCount != -1 && rmsSyncedCount != -1) {
               syncedCount = smsSyncedCount + mmsSyncedCount + rmsSyncedCount;
            } else {
               syncedCount = -1;
            }

            return syncedCount;
         }
      }
   }

   /**
    * Unlike getSyncedCount, this also returns 0 when automatic sync is off for the account and
    * this authority.
    */
   @Override
   public int getUnsyncedCount(Context context) {
      if (!this.hasSmsCapability(context)) {
         return 0;
      } else {
         Account account = ExtraAccountManager.getXiaomiAccount(context);
         if (account == null) {
            if (this.isDebug()) {
               Log.d(TAG, "no xiaomi account when getUnsyncedCount");
            }

            return 0;
         } else if (!ContentResolver.getSyncAutomatically(account, AUTHORITY)) {
            if (this.isDebug()) {
               Log.d(TAG, "can not sync and no need count");
            }

            return 0;
         } else {
            int phoneCount = TelephonyManager.getDefault().getPhoneCount();
            int smsCount = 0;
            int mmsCount = 0;
            int rmsCount = 0;
            // With more than one phone, counts are summed only over slots whose per-SIM auto sync
            // is on. For two slots where slot 0 is enabled with 3 SMS, 1 MMS and 0 RMS pending and
            // slot 1 is disabled, the result is 4, and slot 1 is never queried.
            if (phoneCount > 1) {
               // Only count slots that have auto sync enabled
               for (int slot = 0; slot < phoneCount; ++slot) {
                  if (MiCloudSyncUtils.getAutoSyncForSim(context.getContentResolver(), slot, account, AUTHORITY)) {
                     int smsDirtyCount = this.getSmsDirtyCount(account, context, slot);
                     // Returning here drops any sums already collected from earlier slots, and the
                     // later queries for this slot never run.
                     if (smsDirtyCount == -1) {
                        return -1;
                     }

                     smsCount = smsCount + smsDirtyCount;
                     int mmsDirtyCount = this.getMmsDirtyCount(account, context, slot);
                     if (mmsDirtyCount == -1) {
                        return -1;
                     }

                     mmsCount = mmsCount + mmsDirtyCount;
                     int rmsDirtyCount = this.getRmsDirtyCount(account, context, slot);
                     if (rmsDirtyCount == -1) {
                        return -1;
                     }

                     rmsCount = rmsCount + rmsDirtyCount;
                  }
               }
            } else {
               // The single-phone path uses the slot-free helpers, which accept any SIM value
               // other than -1 instead of one subscription id.
               smsCount = this.getSmsDirtyCount(account, context);
               if (smsCount == -1) {
                  return -1;
               }

               mmsCount = this.getMmsDirtyCount(account, context);
               if (mmsCount == -1) {
                  return -1;
               }

               rmsCount = this.getRmsDirtyCount(account, context);
               if (rmsCount == -1) {
                  return -1;
               }
            }

            return smsCount + mmsCount + rmsCount;
         }
      }
   }

   /**
    * Adds only MMS and wifi-filtered RMS dirty counts, so SMS is never included. It covers every
    * SIM and, unlike getUnsyncedCount, checks neither getSyncAutomatically nor per-SIM auto sync.
    */
   @Override
   public int getWifiOnlyUnsyncedCount(Context context) {
      if (!this.hasSmsCapability(context)) {
         return 0;
      } else {
         Account account = ExtraAccountManager.getXiaomiAccount(context);
         if (account == null) {
            if (this.isDebug()) {
               Log.d(TAG, "no xiaomi account when getUnsyncedCount");
            }

            return 0;
         } else {
            // The MMS query runs first, and a -1 from it returns before rms_log is queried.
            int mmsDirtyCount = this.getMmsDirtyCount(account, context);
            if (mmsDirtyCount == -1) {
               return -1;
            } else {
               int rmsDirtyCount = this.getRmsDirtyCount(account, context, true);
               return rmsDirtyCount == -1 ? -1 : mmsDirtyCount + rmsDirtyCount;
            }
         }
      }
   }
}
