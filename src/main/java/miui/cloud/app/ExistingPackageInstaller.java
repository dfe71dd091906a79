package miui.cloud.app;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Provide helper method to reinstall an existed package for current user.
 */

public class ExistingPackageInstaller {
    /**
     * If the package not existed, throw this exception.
     */
    public static class InstallPackageNotFoundException extends Exception {
        public InstallPackageNotFoundException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Thrown when the package manager returns a result code other than INSTALL_SUCCEEDED; the
     * message carries that code.
     */
    public static class InstallPackageFailedException extends Exception {
        public InstallPackageFailedException(String message) {
            super(message);
        }
    }

    /**
     * Reinstalls a package already on the device for the current user. A missing package is
     * reported as InstallPackageNotFoundException with the original cause kept.
     */
    public static void installExistingPackage(Context context,
                                              String packageName)
            throws InstallPackageFailedException, InstallPackageNotFoundException {
        try {
            int code = context.getPackageManager().installExistingPackage(packageName);
            if (code != PackageManager.INSTALL_SUCCEEDED) {
                throw new InstallPackageFailedException("Install failed code=" + code);
            }
            return;
        } catch (PackageManager.NameNotFoundException e) {
            throw new InstallPackageNotFoundException(e);
        }
    }
}
