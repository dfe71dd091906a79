/*
 * Checks, through MiCloudSettings on the Robolectric content resolver, three things: that per-SIM
 * auto-sync switches round-trip for sms and call_log but are not stored for contacts; how
 * SyncAlertRecordHelper stamps and compares alert times; and which keys MiCloudSettingsFilter lets
 * be inserted.
 */
package miui.cloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;

import com.xiaomi.micloudsdk.provider.MiCloudSettings;
import com.xiaomi.micloudsdk.provider.MiCloudSettingsFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void autoSyncForSimRoundTripsForSmsAndCallLogOnly() {
        ContentResolver resolver = app.getContentResolver();
        Account account = new Account("1001", "com.xiaomi");
        for (String authority : new String[]{"sms", "call_log", "contacts"}) {
            MiCloudSyncUtils.setAutoSyncForSim(resolver, 1, account, authority, true);
            // For contacts the set is expected to have no effect, so the read stays false.
            assertEquals(!authority.equals("contacts"), MiCloudSyncUtils.getAutoSyncForSim(resolver, 1, account, authority));
            // Slot 0 was never set, so the switch is kept per SIM index.
            assertFalse(MiCloudSyncUtils.getAutoSyncForSim(resolver, 0, account, authority));
            MiCloudSyncUtils.setAutoSyncForSim(resolver, 1, account, authority, false);
            assertFalse(MiCloudSyncUtils.getAutoSyncForSim(resolver, 1, account, authority));
        }
        // The stored key joins account type, authority and SIM index; reading 0 here confirms that
        // contacts was never written, not just read back as false.
        assertEquals(0, MiCloudSettings.getInt(resolver, "sync_for_sim_com.xiaomi-contacts-1", 0));
    }

    @Test
    public void recordTimeStoresNowThenNeverAlert() {
        // Nothing has been recorded for sms yet, so a one-minute window is expected to fail.
        assertFalse(SyncAlertRecordHelper.within(60000, app, "sms"));
        long before = System.currentTimeMillis();
        SyncAlertRecordHelper.recordTime(app, "sms");
        // The time is stored under "setting_last_time_alert_" plus the authority, and must fall
        // between the clock readings taken before and after the call.
        long recorded = MiCloudSettings.getLong(app.getContentResolver(), "setting_last_time_alert_sms", 0);
        assertTrue(recorded >= before && recorded <= System.currentTimeMillis());
        assertTrue(SyncAlertRecordHelper.within(60000, app, "sms"));

        // A stamp two minutes old falls outside the 60000 ms window.
        SyncAlertRecordHelper.recordTime(app, "sms", before - 120000);
        assertFalse(SyncAlertRecordHelper.within(60000, app, "sms"));
        // After two plain recordings in a row, the stored value is expected to be
        // SETTING_NEVER_ALERT, which then counts as within even a zero window.
        SyncAlertRecordHelper.recordTime(app, "sms");
        SyncAlertRecordHelper.recordTime(app, "sms");
        assertEquals(SyncAlertRecordHelper.SETTING_NEVER_ALERT, MiCloudSettings.getLong(app.getContentResolver(), "setting_last_time_alert_sms", 0));
        assertTrue(SyncAlertRecordHelper.within(0, app, "sms"));
    }

    @Test
    public void filterAllowsListedKeysAndPrefixes() {
        assertTrue(MiCloudSettingsFilter.allowInsert("micloud_hosts_v2"));
        assertTrue(MiCloudSettingsFilter.allowInsert("sync_for_sim_com.xiaomi-sms-0"));
        assertTrue(MiCloudSettingsFilter.allowInsert("setting_last_time_alert_sms"));
        // Keys are matched whole: "micloud_hosts_v2" passes, but its prefix "micloud_hosts" does
        // not.
        assertFalse(MiCloudSettingsFilter.allowInsert("micloud_hosts"));
        // The sync_for_sim_ prefix must open the key; inside another name it is refused.
        assertFalse(MiCloudSettingsFilter.allowInsert("other_sync_for_sim_1"));
    }
}
