/*
 * Decides which settings keys may be inserted: a key passes if it equals one of five fixed names
 * or begins with one of two prefixes, and both sets are filled once in the static block.
 */
package com.xiaomi.micloudsdk.provider;

import java.util.HashSet;
import java.util.Iterator;

public class MiCloudSettingsFilter {
    private static final HashSet<String> ALLOWED_INSERTED_KEY = new HashSet<>();
    private static final HashSet<String> ALLOWED_INSERTED_PREFIX = new HashSet<>();

    static {
        ALLOWED_INSERTED_KEY.add("micloud_network_availability");
        ALLOWED_INSERTED_KEY.add("micloud_hosts_v2");
        ALLOWED_INSERTED_KEY.add("micloud_accountname_v2");
        ALLOWED_INSERTED_KEY.add("micloud_updatehosts_third_party");
        ALLOWED_INSERTED_KEY.add("com.xiaomi.opensdk.pdc.host");
        ALLOWED_INSERTED_PREFIX.add("sync_for_sim_");
        ALLOWED_INSERTED_PREFIX.add("setting_last_time_alert_");
    }

    public static boolean allowInsert(String key) {
        if (ALLOWED_INSERTED_KEY.contains(key)) {
            return true;
        }
        Iterator<String> it = ALLOWED_INSERTED_PREFIX.iterator();
        while (it.hasNext()) {
            // This is a prefix match, so sync_for_sim_1 passes; the key must be non-null, because
            // a null key misses the set lookup and reaches startsWith.
            if (key.startsWith(it.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Repeats the same names and prefixes as the static sets, but inline, so any change to those
     * sets has to be made here too.
     */
    static boolean needCopyFromSystem(String key) {
        return "micloud_network_availability".equals(key) || "micloud_accountname_v2".equals(key) || "micloud_hosts_v2".equals(key) || "micloud_updatehosts_third_party".equals(key) || "com.xiaomi.opensdk.pdc.host".equals(key) || key.startsWith("sync_for_sim_") || key.startsWith("setting_last_time_alert_");
    }
}
