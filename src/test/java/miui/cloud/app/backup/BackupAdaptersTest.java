/*
 * Tests the backup adapters: InstalldAdapter listing, describing and moving files in temporary
 * folders, its support check through the service manager, the CallbackPool that reuses listener
 * binders, and PackageManagerAdapter deleting a package and reporting the observer's code or a
 * timeout. Failures come in two kinds that the tests keep apart: an operation that ran and failed
 * carries an errCode, while an invocation that could not be made is a separate exception type.
 */
package miui.cloud.app.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import testsupport.PackageManagerShadow;

@RunWith(RobolectricTestRunner.class)
public class BackupAdaptersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes text as UTF-8 into a new file under dir and returns it; sizes and hashes asserted
     * below depend on that encoding.
     */
    private File file(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void listDataDirReturnsNamesAndTimeStamp() throws Exception {
        File dir = folder.newFolder("data");
        // The files are written b before a, yet the result lists a then b, so the names come back
        // sorted.
        file(dir, "b", "2");
        file(dir, "a", "1");
        ListDataDirResult result = InstalldAdapter.listDataDir(app, dir.getPath(), 0, 1000, 5000);
        assertArrayEquals(new String[]{"a", "b"}, result.fileNames);
        assertEquals(dir.lastModified(), result.timeStamp);

        try {
            // A missing directory is an operate failure with ERROR_NOT_FOUND, while a null path
            // below is an invoke failure, a different exception type.
            InstalldAdapter.listDataDir(app, new File(dir, "missing").getPath(), 0, 1000, -1);
            fail();
        } catch (InstalldOperateFailedException e) {
            assertEquals(miui.app.backup.BackupManager.ERROR_NOT_FOUND, e.errCode);
        }
        try {
            InstalldAdapter.listDataDir(app, null, 0, 1000, -1);
            fail();
        } catch (InstalldInvokeFailedException expected) {
        }
    }

    @Test
    public void getDataFileInfoHashesFilesAndMarksDirs() throws Exception {
        File file = file(folder.getRoot(), "hello.txt", "hello");
        ScanFileInfo info = (ScanFileInfo) InstalldAdapter.getDataFileInfo(app, file.getPath(), 5000);
        assertEquals(file.getPath(), info.path);
        // These are the MD5 and SHA-1 hex digests of the five UTF-8 bytes of "hello", and size is
        // that byte count.
        assertEquals("5d41402abc4b2a76b9719d911017c592", info.md5);
        assertEquals("aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d", info.sha1);
        assertEquals(5, info.size);
        // A directory path yields a ScanDirInfo instead of a ScanFileInfo, so callers must check
        // the type before casting.
        assertEquals(folder.getRoot().getPath(), ((ScanDirInfo) InstalldAdapter.getDataFileInfo(app, folder.getRoot().getPath(), -1)).path);
    }

    @Test
    public void moveDataMovesTheNamedEntries() throws Exception {
        File src = folder.newFolder("src");
        File target = folder.newFolder("target");
        file(src, "a", "1");
        file(src, "b", "2");
        InstalldAdapter.moveData(app, src.getPath(), target.getPath(), "a", null, 0, false, 0, 5000);
        // The overload with the extra true flag must move the entry just like the shorter one.
        InstalldAdapter.moveData(app, src.getPath(), target.getPath(), "b", null, 0, false, 0, true, 5000);
        assertArrayEquals(new String[0], src.list());
        assertEquals("2", new String(Files.readAllBytes(new File(target, "b").toPath()), StandardCharsets.UTF_8));
        try {
            // Moving "a" a second time fails with ERROR_NOT_FOUND because the first move already
            // took it out of src.
            InstalldAdapter.moveData(app, src.getPath(), target.getPath(), "a", null, 0, false, 0, 5000);
            fail();
        } catch (InstalldOperateFailedException e) {
            assertEquals(miui.app.backup.BackupManager.ERROR_NOT_FOUND, e.errCode);
        }
    }

    @Test
    public void isSupportAnswersFromServiceManager() {
        Binder restoreService = new Binder();
        // isSupport is true once a binder is registered under "miui.restore.service".
        ShadowServiceManager.addBinderService("miui.restore.service", IInterface.class, () -> restoreService);
        assertTrue(InstalldAdapter.isSupport());
    }

    @Test
    public void callbackPoolRecyclesBinders() throws Exception {
        CallbackPool.ListDirCallbackPooled first = CallbackPool.getBinder(CallbackPool.ListDirCallbackPooled.class);
        // With no free binder for this class, getBinder makes a new one, so two calls in a row
        // give different objects.
        assertNotSame(first, CallbackPool.getBinder(CallbackPool.ListDirCallbackPooled.class));
        boolean[] called = new boolean[1];
        first.setListener((errCode, path, fileNames, timeStamp) -> called[0] = true);
        // Recycling drops the listener, so a callback that arrives late is ignored instead of
        // reaching a caller that is no longer waiting.
        first.recycle();
        first.onListDataDirEnd(0, "late", null, 0);
        assertFalse(called[0]);
        // Earlier tests may have left binders in the pool; the recycled one comes back after them.
        CallbackPool.ListDirCallbackPooled next;
        int polls = 0;
        do {
            next = CallbackPool.getBinder(CallbackPool.ListDirCallbackPooled.class);
        } while (next != first && ++polls < 100);
        assertTrue(next == first);
        try {
            // Asking for the Pooled base class is refused with IllegalArgumentException.
            CallbackPool.getBinder(CallbackPool.Pooled.class);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    @Config(shadows = PackageManagerShadow.class)
    public void deletePackageAsUserReportsTheObserversCode() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.victim";
        shadowOf(app.getPackageManager()).installPackage(info);
        // Robolectric deletes only for an app that asks for DELETE_PACKAGES.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[]{"android.permission.DELETE_PACKAGES"};
        // The victim package is installed, so deletion succeeds and the fake records the package
        // as deleted.
        PackageManagerAdapter.deletePackageAsUser(app, "com.example.victim", 0, 0, 5000);
        assertTrue(shadowOf(app.getPackageManager()).getDeletedPackages().contains("com.example.victim"));

        try {
            // An uninstalled package makes the call throw PackageManagerOperateFailedException
            // with the observer's code, DELETE_FAILED_INTERNAL_ERROR.
            PackageManagerAdapter.deletePackageAsUser(app, "com.example.other", 0, 0, -1);
            fail();
        } catch (PackageManagerOperateFailedException e) {
            assertEquals(PackageManager.DELETE_FAILED_INTERNAL_ERROR, e.errCode);
        }
    }

    /**
     * Without PackageManagerShadow, no answer comes back within the bound of 50 that this call
     * passes, so the adapter gives up with PackageManagerInvokeTimeoutException.
     */
    @Test(expected = PackageManagerInvokeTimeoutException.class)
    public void deletePackageAsUserTimesOutWithoutAnAnswer() throws Exception {
        PackageManagerAdapter.deletePackageAsUser(app, "com.example.victim", 0, 0, 50);
    }
}
