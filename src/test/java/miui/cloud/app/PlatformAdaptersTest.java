/*
 * Exercises the thin adapters over platform services against Robolectric's fakes: phone-number
 * masking and parsing, a forced download written into a fake downloads provider, installing an
 * existing package, notification channels, foreground services, sync status totals, and push
 * requests sent to the push service. Each test sets up the fake state it needs, calls one adapter
 * and checks what the fake recorded. The package-manager test changes a static result on
 * PackageManagerShadow and must restore it.
 */
package miui.cloud.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SyncStatusInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.xiaomi.micloudsdk.sync.MiCloudPushResolver;

import host.TableProvider;
import miui.cloud.content.SyncStatusInfoAdapter;
import miui.cloud.telephony.PhoneNumberUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import testsupport.PackageManagerShadow;

@RunWith(RobolectricTestRunner.class)
public class PlatformAdaptersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void phoneNumbersAreMaskedAndParsed() {
        // For "12345678901": HEAD masks the first four digits, TAIL the last four, and MIDDLE the
        // four starting at index 3, so "123" and "8901" stay visible.
        assertEquals("****5678901", PhoneNumberUtils.maskPhoneNumber("12345678901", PhoneNumberUtils.get_MASK_PHONE_NUMBER_MODE_HEAD()));
        assertEquals("1234567****", PhoneNumberUtils.maskPhoneNumber("12345678901", PhoneNumberUtils.get_MASK_PHONE_NUMBER_MODE_TAIL()));
        assertEquals("123****8901", PhoneNumberUtils.maskPhoneNumber("12345678901", PhoneNumberUtils.get_MASK_PHONE_NUMBER_MODE_MIDDLE()));
        assertTrue(PhoneNumberUtils.PhoneNumber.parse("13800138000").isNormalMobileNumber());
        // A "+86" prefix and spaces still parse as a normal mobile number. The landline-style "010
        // ..." parses but is not one, and text with no digits gives null rather than an object.
        assertTrue(PhoneNumberUtils.PhoneNumber.parse("+86 138 0013 8000").isNormalMobileNumber());
        assertFalse(PhoneNumberUtils.PhoneNumber.parse("010 6552 9988").isNormalMobileNumber());
        assertNull(PhoneNumberUtils.PhoneNumber.parse("no number"));
    }

    @Test
    public void forceDownloadReachesTheDownloadsProvider() {
        // TableProvider is registered under the "downloads" authority, so the adapter's update
        // lands in this SQLite database; the table has only the columns the update touches.
        SQLiteDatabase db = Robolectric.setupContentProvider(TableProvider.class, "downloads").getDatabase();
        db.execSQL("CREATE TABLE my_downloads (_id INTEGER PRIMARY KEY, status INTEGER, control INTEGER, bypass_recommended_size_limit INTEGER)");
        // Three identical rows get ids 1, 2 and 3.
        for (int i = 0; i < 3; i++) {
            db.execSQL("INSERT INTO my_downloads (status, control, bypass_recommended_size_limit) VALUES (?, ?, ?)", new Object[]{193, 1, 0});
        }
        // Only ids 1 and 3 are passed, so id 2 must keep its original values.
        DownloadManagerAdapter.forceDownloadIfSupport(app.getSystemService(DownloadManager.class), 1, 3);
        // Exactly two rows should now hold the new status, control and bypass values, and the last
        // of them is id 3, so id 2 is not among them.
        try (Cursor cursor = db.rawQuery("SELECT _id FROM my_downloads WHERE status = ? AND control = ? AND bypass_recommended_size_limit = ?", new String[]{"190", "0", "1"})) {
            assertEquals(2, cursor.getCount());
            cursor.moveToLast();
            assertEquals(3, cursor.getInt(0));
        }
    }

    @Test
    @Config(shadows = PackageManagerShadow.class)
    public void installExistingPackageReportsItsOutcome() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.app";
        shadowOf(app.getPackageManager()).installPackage(info);
        ExistingPackageInstaller.installExistingPackage(app, "com.example.app");
        try {
            // A package the package manager does not know gives InstallPackageNotFoundException, a
            // type distinct from the failure case below.
            ExistingPackageInstaller.installExistingPackage(app, "com.example.missing");
            fail();
        } catch (ExistingPackageInstaller.InstallPackageNotFoundException expected) {
        }
        // A negative result from the shadow makes the installer throw
        // InstallPackageFailedException, whose message carries the code. The finally block puts
        // the static value back so other tests see the default.
        PackageManagerShadow.installExistingResult = -110;
        try {
            ExistingPackageInstaller.installExistingPackage(app, "com.example.app");
            fail();
        } catch (ExistingPackageInstaller.InstallPackageFailedException e) {
            assertEquals("Install failed code=-110", e.getMessage());
        } finally {
            PackageManagerShadow.installExistingResult = 1;
        }
    }

    @Test
    public void notificationChannelsAreCreatedAndRenamed() {
        NotificationChannelAdapter.createNotificationChannel(app, "sync", "Sync", "Sync progress", NotificationChannelAdapter.IMPORTANCE_LOW);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel("sync");
        assertEquals("Sync progress", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        NotificationChannelAdapter.setChannelName(app, "sync", "Cloud sync");
        // Renaming a channel that does not exist does not create it, as the null lookup afterwards
        // shows.
        NotificationChannelAdapter.setChannelName(app, "unknown", "Nothing");
        assertEquals("Cloud sync", manager.getNotificationChannel("sync").getName());
        assertNull(manager.getNotificationChannel("unknown"));
        Notification.Builder builder = new Notification.Builder(app);
        NotificationChannelAdapter.setChannelId(builder, "sync");
        assertEquals("sync", builder.build().getChannelId());
    }

    @Test
    public void foregroundServicesStart() {
        // The component class is only a target for the intent; the fake records started services
        // without running them.
        Intent service = new Intent(app, Object.class);
        ServiceAdapter.startForegroundService(app, service);
        assertEquals(service, shadowOf(app).getNextStartedService());
        // The PendingIntent must come back as the foreground-service kind and keep the request
        // code 7 it was given.
        PendingIntent pending = ServiceAdapter.getForegroundServicePendingIntent(app, 7, service, PendingIntent.FLAG_IMMUTABLE);
        assertTrue(shadowOf(pending).isForegroundService());
        assertEquals(7, shadowOf(pending).getRequestCode());
    }

    @Test
    public void syncStatusTotalsAreRead() {
        // The adapter methods read the fields of totalStats, so setting them directly is enough to
        // check both getters.
        SyncStatusInfo info = new SyncStatusInfo(1);
        info.totalStats.numSyncs = 4;
        info.totalStats.totalElapsedTime = 1234L;
        assertEquals(4, SyncStatusInfoAdapter.getNumSyncs(info));
        assertEquals(1234L, SyncStatusInfoAdapter.getTotalElapsedTime(info));
    }

    @Test
    public void pushRequestsGoToXmsfAndWakefulOnesHoldAWakeLock() {
        // requestPush does not start the target itself: it starts a bind intent to the
        // com.xiaomi.xmsf package, with the target carried as a parcelable extra.
        Intent target = new Intent("sync.PUSH");
        MiCloudPushResolver.requestPush(app, target);
        Intent bind = shadowOf(app).getNextStartedService();
        assertEquals("com.xiaomi.xmsf.sync.BIND_PUSH_SERVICE", bind.getAction());
        assertEquals("com.xiaomi.xmsf", bind.getPackage());
        assertEquals(target, bind.getParcelableExtra(MiCloudPushResolver.KEY_TO_BIND_INTENT));

        MiCloudPushResolver.requestWakefulPush(app, target);
        // completeWakefulPush takes the intent read back out of the forwarded extra, not the
        // original target, and releasing it must drop the wake lock the request acquired.
        Intent forwarded = shadowOf(app).getNextStartedService().getParcelableExtra(MiCloudPushResolver.KEY_TO_BIND_INTENT);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        MiCloudPushResolver.completeWakefulPush(forwarded);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        try {
            // A null target is rejected with IllegalArgumentException before anything is started.
            MiCloudPushResolver.requestPush(app, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void pushServicePrefersTheComponentThatResolves() {
        // With nothing resolvable, the com.miui.micloudsync component is returned. Once the
        // cloudservice push service is registered with the package manager, it is chosen instead.
        assertEquals(new ComponentName("com.miui.micloudsync", MiCloudPushResolver.CLS_NAME_MICLOUD_PUSH_SERVICE), MiCloudPushResolver.getServiceComponent(app));
        ComponentName cloudService = new ComponentName("com.miui.cloudservice", "com.miui.cloudservice.push.MiCloudPushService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(cloudService);
        assertEquals(cloudService, MiCloudPushResolver.getServiceComponent(app));
    }
}
