/*
 * Uninstalls a package for one user and blocks the calling thread until the delete observer
 * reports back or the timeout passes. The observer stores the return code in a CallbackResult and
 * counts down a one-shot latch. Returning from await makes that write visible to the waiting
 * thread. A result of DELETE_SUCCEEDED returns normally, and any other code raises
 * PackageManagerOperateFailedException carrying that code.
 */
package miui.cloud.app.backup;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PackageManagerAdapter {
    private PackageManagerAdapter() {
    }

    /**
     * The observer's binder thread writes this holder, and the caller reads it only after the
     * latch opens.
     */
    static class CallbackResult {
        int returnCode;

        private CallbackResult() {
        }
    }

    /**
     * A timeoutMillis of -1 waits with no limit. Any other value bounds the wait in milliseconds,
     * so 0 or another negative value times out at once unless the callback has already arrived.
     */
    public static void deletePackageAsUser(Context context,
                                           String packageName,
                                           final int flags,
                                           final int userId,
                                           long timeoutMillis) throws InterruptedException, PackageManagerInvokeTimeoutException, PackageManagerOperateFailedException {
        final CallbackResult callbackResult = new CallbackResult();
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        IPackageDeleteObserver callback = new IPackageDeleteObserver.Stub() {
            @Override
            public void packageDeleted(String pkg, int returnCode) throws RemoteException {
                callbackResult.returnCode = returnCode;
                countDownLatch.countDown();
            }
        };

        PackageManager packageManager = context.getPackageManager();
        packageManager.deletePackageAsUser(packageName, callback, flags, userId);
        if (-1L == timeoutMillis) {
            countDownLatch.await();
        } else {
            boolean completed = countDownLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
            // After a timeout, a late callback only writes to a holder that nothing reads any
            // more.
            if (!completed) {
                throw new PackageManagerInvokeTimeoutException();
            }
        }

        // This read happens only after the latch has opened, so returnCode holds the observer's
        // value.
        if (PackageManager.DELETE_SUCCEEDED == callbackResult.returnCode) {
            return;
        }

        throw new PackageManagerOperateFailedException(
                callbackResult.returnCode, "move data failed, packageName: " + packageName + ", flags: " + flags + ", userId: " + userId + ", errCode: " + callbackResult.returnCode);
    }
}
