/*
 * Robolectric shadow for ApplicationPackageManager that makes user-scoped deletes call back at
 * once and lets tests choose what installExistingPackage returns.
 */
package testsupport;

import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric's package manager never reports deletePackageAsUser to its observer and always
 * answers 0 to installExistingPackage; this shadow does both as the platform would.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class PackageManagerShadow extends ShadowApplicationPackageManager {
    /** What installExistingPackage answers for a known package. */
    public static int installExistingResult = 1;

    /**
     * userId is ignored; the delete acts as the plain deletePackage would.
     */
    @Implementation
    protected void deletePackageAsUser(String packageName, IPackageDeleteObserver observer, int flags, int userId) {
        deletePackage(packageName, observer, flags);
        // Runs the pending uninstall right away, so the package is removed and the observer called
        // before this method returns, rather than only when a test flushes the callbacks.
        doPendingUninstallCallbacks();
    }

    @Implementation
    protected int installExistingPackage(String packageName) throws PackageManager.NameNotFoundException {
        // Only a package Robolectric knows is accepted; an unknown name throws, as the platform
        // does.
        if (getInternalMutablePackageInfo(packageName) == null) {
            throw new PackageManager.NameNotFoundException(packageName);
        }
        // A shared static: a test that changes it leaves the new value for later tests, since
        // nothing here resets it.
        return installExistingResult;
    }
}
