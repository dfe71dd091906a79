/*
 * Robolectric tests that fill SQLite tables behind a TableProvider registered under each
 * authority, then check the synced, unsynced and Wi-Fi-only unsynced counts of the browser, call
 * log, SMS and sound recorder sync info providers. setUp maps two subscriptions to SIM slots.
 * signIn adds the Xiaomi account, turns on automatic sync for one authority, and sets the phone
 * count and the MIUI version property; tests call it again part-way through to switch those
 * settings. Counts are expected as -1 when a browser table or the call log's voice capability is
 * missing, and as 0 for call log and SMS until the account is signed in.
 */
package miui.cloud.sync.providers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.Arrays;

import host.TableProvider;
import miui.cloud.util.MiCloudSyncUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class SyncCountsTest {
    /**
     * Shared by the sms, mms and rms_log tables, so one row set fills all three; _id comes first
     * because table() inserts NULL into the first column.
     */
    private static final String MESSAGE_COLUMNS = "(_id INTEGER PRIMARY KEY, sim_id INTEGER, sub_id INTEGER, account TEXT, block_type INTEGER, sync_state INTEGER, deleted INTEGER, source TEXT, rms_message_type INTEGER)";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The name "1001" matches the account column of some message rows, while another row carries
     * "2002" and the rest carry none.
     */
    private final Account account = new Account("1001", "com.xiaomi");

    /**
     * The call-log and message fixtures use ids 2 and 3 in their SIM and subscription columns, so
     * the slot a row belongs to follows from this mapping.
     */
    @Before
    public void setUp() {
        // Slot 0 holds subscription 2, slot 1 subscription 3.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(1).buildSubscriptionInfo()));
    }

    /**
     * Registers a new TableProvider under the authority, so queries on that authority reach its
     * in-memory database, then creates and fills the table there. The database is returned so that
     * a second table can be added behind the same authority, as the browser test does.
     */
    private static SQLiteDatabase table(String authority, String create, Object[]... rows) {
        return table(Robolectric.setupContentProvider(TableProvider.class, authority).getDatabase(), create, rows);
    }

    private static SQLiteDatabase table(SQLiteDatabase db, String create, Object[]... rows) {
        db.execSQL("CREATE TABLE " + create);
        // The create text must start with the bare table name and a space; "bookmarks (_id ..."
        // gives "bookmarks".
        String table = create.substring(0, create.indexOf(' '));
        // One placeholder per value of the first row, e.g. "?,?" for the two-value bookmarks rows;
        // every row must have that many values, and at least one row must be given or rows[0]
        // throws.
        String marks = "?" + ",?".repeat(rows[0].length - 1);
        for (Object[] row : rows) {
            // The leading NULL fills the INTEGER PRIMARY KEY, so SQLite numbers the rows 1, 2, 3
            // in insert order and each row's values bind to the remaining columns in declared
            // order.
            db.execSQL("INSERT INTO " + table + " VALUES (NULL," + marks + ")", row);
        }
        return db;
    }

    /**
     * Can be called again within one test to change the phone count or the MIUI flag; the account,
     * its sync switch and any per-SIM switches already set stay on either way.
     */
    private void signIn(String authority, int phoneCount, boolean miui) {
        shadowOf(AccountManager.get(app)).addAccount(account);
        ContentResolver.setSyncAutomatically(account, authority, true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneCount(phoneCount);
        // An empty version name marks the device as not MIUI; the two-SIM tests expect different
        // counts from the same rows when only this property changes.
        ShadowSystemProperties.override("ro.miui.ui.version.name", miui ? "V140" : "");
    }

    @Test
    public void browserCountsBookmarksAndHistory() {
        BrowserSyncInfoProvider browser = new BrowserSyncInfoProvider();
        // No provider is registered for com.miui.browser yet, so the count is expected as -1
        // rather than 0.
        assertEquals(-1, browser.getSyncedCount(app));
        // dirty, sourceid; the first row has _id 1 and is never counted.
        SQLiteDatabase db = table("com.miui.browser", "bookmarks (_id INTEGER PRIMARY KEY, dirty INTEGER, sourceid TEXT)",
                new Object[]{1, "root"}, new Object[]{0, "s"}, new Object[]{1, null}, new Object[]{1, "s"}, new Object[]{0, null});
        // Added to the same database, so both tables are served under com.miui.browser.
        table(db, "historysync (_id INTEGER PRIMARY KEY, sourceid TEXT, deleted INTEGER)",
                new Object[]{"s", 0}, new Object[]{"s", 1}, new Object[]{null, 0});
        assertEquals(2, browser.getSyncedCount(app));
        assertEquals(4, browser.getUnsyncedCount(app));
        assertEquals(0, browser.getWifiOnlyUnsyncedCount(app));
        // With bookmarks still present but history gone, the whole unsynced count is expected as
        // -1, not the bookmarks' share alone.
        db.execSQL("DROP TABLE historysync");
        assertEquals(-1, browser.getUnsyncedCount(app));
    }

    /**
     * Six calls, all on slot 1's subscription except two: the second is on slot 0, and the
     * fourth's simid (3) names slot 1 while its subscription_id (2) names slot 0. The last call
     * has an empty number.
     */
    private void callLog() {
        // type, number, mark_deleted, source_id, simid, subscription_id
        table("call_log", "calls (_id INTEGER PRIMARY KEY, type INTEGER, number TEXT, mark_deleted INTEGER, source_id TEXT, simid INTEGER, subscription_id INTEGER)",
                new Object[]{1, "10", 0, "s", 3, 3}, new Object[]{2, "11", 0, null, 2, 2}, new Object[]{3, "12", 0, null, 3, 3},
                new Object[]{10, "13", 1, "s", 3, 2}, new Object[]{5, "14", 0, null, 3, 3}, new Object[]{1, "", 0, null, 3, 3});
    }

    @Test
    public void calllogCountsNeedVoiceAndAnAccount() {
        CalllogSyncInfoProvider calllog = new CalllogSyncInfoProvider();
        callLog();
        // Without voice capability both counts are expected as -1 even though the table exists;
        // with it but with no account, both are 0.
        shadowOf(app.getSystemService(TelephonyManager.class)).setVoiceCapable(false);
        assertEquals(-1, calllog.getSyncedCount(app));
        assertEquals(-1, calllog.getUnsyncedCount(app));
        shadowOf(app.getSystemService(TelephonyManager.class)).setVoiceCapable(true);
        assertEquals(0, calllog.getSyncedCount(app));
        assertEquals(0, calllog.getUnsyncedCount(app));

        // With one phone the authority's sync switch is enough for these counts; the two-SIM test
        // needs a per-SIM switch on top of it.
        signIn("call_log", 1, true);
        assertEquals(1, calllog.getSyncedCount(app));
        assertEquals(3, calllog.getUnsyncedCount(app));
        assertEquals(0, calllog.getWifiOnlyUnsyncedCount(app));
    }

    @Test
    public void calllogCountsOnTwoSimsOnlyTheSlotsWithSyncOn() {
        CalllogSyncInfoProvider calllog = new CalllogSyncInfoProvider();
        callLog();
        shadowOf(app.getSystemService(TelephonyManager.class)).setVoiceCapable(true);
        signIn("call_log", 2, true);
        // Two phones and no per-SIM switch: nothing is counted even though auto-sync for call_log
        // is on.
        assertEquals(0, calllog.getUnsyncedCount(app));
        // Only slot 1, that is subscription 3, is switched on.
        MiCloudSyncUtils.setAutoSyncForSim(app.getContentResolver(), 1, account, "call_log", true);
        assertEquals(2, calllog.getUnsyncedCount(app));
        // Only the MIUI property changes, yet the expected count falls from 2 to 1 with the same
        // rows.
        signIn("call_log", 2, false);
        assertEquals(1, calllog.getUnsyncedCount(app));
    }

    /**
     * The same six rows fill each of the three tables, so every expected total is summed over sms,
     * mms and rms_log. The third row's sim_id (3) and sub_id (2) name different slots, and the
     * last row's -1 matches no subscription.
     */
    private void messages() {
        // sim_id, sub_id, account, block_type, sync_state, deleted, source, rms_message_type
        Object[][] rows = {
                {2, 2, "1001", 0, 2, 0, null, 1}, {2, 2, null, 0, 0, 0, null, 0}, {3, 2, "1001", 1, 1, 0, null, 1},
                {3, 3, "2002", 0, 0, 0, null, 0}, {2, 2, null, 2, 0, 0, null, 0}, {-1, -1, null, 0, 0, 0, null, 0}};
        // Each table sits behind its own authority and provider.
        table("sms", "sms " + MESSAGE_COLUMNS, rows);
        table("mms", "mms " + MESSAGE_COLUMNS, rows);
        table("rms", "rms_log " + MESSAGE_COLUMNS, rows);
    }

    @Test
    public void smsCountsAddUpSmsMmsAndRms() {
        SmsSyncInfoProvider sms = new SmsSyncInfoProvider();
        messages();
        // Without SMS capability, unsynced is expected as 0, where the call log gives -1.
        shadowOf(app.getSystemService(TelephonyManager.class)).setIsSmsCapable(false);
        assertEquals(0, sms.getUnsyncedCount(app));
        shadowOf(app.getSystemService(TelephonyManager.class)).setIsSmsCapable(true);
        assertEquals(0, sms.getSyncedCount(app));

        // With one phone, no per-SIM switch is needed for these totals.
        signIn("sms", 1, true);
        assertEquals(3, sms.getSyncedCount(app));
        assertEquals(6, sms.getUnsyncedCount(app));
        // Dirty mms, and dirty rms that is deleted with a source or of message type 0.
        assertEquals(3, sms.getWifiOnlyUnsyncedCount(app));

        signIn("sms", 2, true);
        MiCloudSyncUtils.setAutoSyncForSim(app.getContentResolver(), 1, account, "sms", true);
        // Two phones with only slot 1 on give 3, half the one-phone total.
        assertEquals(3, sms.getUnsyncedCount(app));
        signIn("sms", 2, false);
        // Without MIUI, the slot 1 switch alone is expected to count nothing.
        assertEquals(0, sms.getUnsyncedCount(app));
        MiCloudSyncUtils.setAutoSyncForSim(app.getContentResolver(), 0, account, "sms", true);
        // With both slots on, the total matches the one-phone 6.
        assertEquals(6, sms.getUnsyncedCount(app));
    }

    @Test
    public void soundRecorderCountsRecordings() {
        // in_cloud, in_local, sync_dirty
        table("records", "records (_id INTEGER PRIMARY KEY, in_cloud INTEGER, in_local INTEGER, sync_dirty INTEGER)",
                new Object[]{1, 0, 0}, new Object[]{1, 0, 1}, new Object[]{0, 1, 1}, new Object[]{1, 1, 1});
        // There is no sign-in or telephony setup here; the recorder counts are expected straight
        // from the table, with the Wi-Fi-only count equal to the unsynced one.
        SoundRecorderSyncInfoProvider recorder = new SoundRecorderSyncInfoProvider();
        assertEquals(2, recorder.getSyncedCount(app));
        assertEquals(3, recorder.getUnsyncedCount(app));
        assertEquals(3, recorder.getWifiOnlyUnsyncedCount(app));
    }
}
