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

    /**
     * Only "sms" and "call_log" carry a per-SIM flag; any other authority returns false without
     * reading settings.
     */
    public static boolean getAutoSyncForSim(ContentResolver context, int sim, Account account, String authority) {
        boolean z = true;
        if (!needActivate(authority)) {
            Log.d(TAG, "authority does not need activate. default return false");
            return false;
        } else if (MiCloudSettings.getInt(context, new StringBuilder().append("sync_for_sim_").append(account.type).append("-").append(authority).append("-").append(sim).toString(), 0) != 1) {
            z = false;
        }
        return z;
    }

    public static void setAutoSyncForSim(ContentResolver context, int sim, Account account, String authority, boolean sync) {
        if (needActivate(authority)) {
            // Must build the same key as getAutoSyncForSim or the stored flag is never read.
            MiCloudSettings.putInt(context, "sync_for_sim_" + account.type + "-" + authority + "-" + sim, sync ? 1 : 0);
        } else {
            Log.d(TAG, "authority does not need activate. do not save data to system");
        }
    }

    public static boolean needActivate(String authority) {
        return AUTHORITIES_NEED_ACTIVATE.contains(authority);
    }
}
