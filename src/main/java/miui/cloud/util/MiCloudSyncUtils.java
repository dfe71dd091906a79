/*
 * Stores a per-SIM, per-account auto-sync flag in MiCloudSettings, but only for the authorities in
 * AUTHORITIES_NEED_ACTIVATE. The setter writes 1 or 0 under a key built from account type,
 * authority and SIM index. The getter reads that same key, so both methods must keep the key
 * format identical.
 */
package miui.cloud.util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.util.Log;

import com.xiaomi.micloudsdk.provider.MiCloudSettings;

import java.util.HashSet;
import java.util.Set;

public class MiCloudSyncUtils {
    private static final Set<String> AUTHORITIES_NEED_ACTIVATE = new HashSet<>();
    private static final String TAG = "MiCloudSyncUtils";

    static {
        AUTHORITIES_NEED_ACTIVATE.add("sms");
        AUTHORITIES_NEED_ACTIVATE.add("call_log");
    }

    public static boolean getAutoSyncForSim(ContentResolver resolver, int sim, Account account, String authority) {
        boolean autoSync = true;
        // Authorities outside the set always report false here and are never written by the
        // setter.
        if (!needActivate(authority)) {
            Log.d(TAG, "authority does not need activate. default return false");
            return false;
        } else if (MiCloudSettings.getInt(resolver, "sync_for_sim_" + account.type + "-" + authority + "-" + sim, 0) != 1) {
            autoSync = false;
        }
        return autoSync;
    }

    public static void setAutoSyncForSim(ContentResolver resolver, int sim, Account account, String authority, boolean sync) {
        if (needActivate(authority)) {
            MiCloudSettings.putInt(resolver, "sync_for_sim_" + account.type + "-" + authority + "-" + sim, sync ? 1 : 0);
        } else {
            Log.d(TAG, "authority does not need activate. do not save data to system");
        }
    }

    public static boolean needActivate(String authority) {
        return AUTHORITIES_NEED_ACTIVATE.contains(authority);
    }
}
